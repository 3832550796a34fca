/*
 * Scans the Spring MVC request mappings once, when constructed, and picks out the endpoints of one
 * CRUD resource, keyed by role: page, import_excel, detail, create, update and delete, plus one
 * paged-list entry per related sub-table. Each mapping's patterns, methods, produces and consumes
 * are flattened into strings. Those strings are then tested against the base URL regex with fixed
 * suffixes, a single HTTP method and an exact media type. The getter hands out the resulting map.
 */
package org.oblevik.jsonmeta;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 自定义JSON Schema bind的接口元数据
 */
public class CrudMappingsMetadata {

    /**
     * Filled once in the constructor and never rebuilt, so mappings registered later are not
     * reflected.
     */
    private final Map<String, MappingsMetaObj> crudmappings;

    /**
     * Joins multi-valued conditions; a joined value such as "GET || POST" equals no single method
     * name, so such mappings are never picked.
     */
    private static final String STRING_INFIX = " || ";
    /**
     * Matches one path variable as literal text: a slash, an opening brace, non-brace characters,
     * then a closing brace. "/{id}" matches and "/{a}/{b}" does not, because the braces of the
     * declared template are compared, not a real request path.
     */
    private static final String CUD_URI_PATTERN_POSTFIX = "/\\{((?!\\}).)*\\}"; // 默认详情、修改、删除api模板后置 *path_param
    private static final String PAGES_URI_PATTERN_POSTFIX = "/pages";
    private static final String IMPORT_EXCEL_URI_PATTERN_POSTFIX = "/import/excel";

    private static final String PAGE_URI_KEY = "page";
    private static final String EXCEL_IMPORT_URI_KEY = "import_excel";
    private static final String DETAIL_URI_KEY = "detail";
    private static final String UPDATE_URI_KEY = "update";
    private static final String DELETE_URI_KEY = "delete";
    private static final String CREATE_URI_KEY = "create";

    public CrudMappingsMetadata(ApplicationContext context,
                                String schemaurl, // JSON Schema bind的请求接口
                                String specialPattern, // JSON Schema bind的请求接口增删查改模板
                                Map<String, String> relationDesc // JSON Schema bind的请求接口子表分页模板文字-描述
    ) {
        // schemaurl is a regex that must match the whole context-prefixed pattern and must not be
        // null; a null specialPattern falls back to the one-variable suffix, and relationDesc may
        // be null.
        this.crudmappings = this.fetchCrudMappings(context, schemaurl, null == specialPattern ? CUD_URI_PATTERN_POSTFIX : specialPattern, relationDesc);
    }

    private Map<String, MappingsMetaObj> fetchCrudMappings(ApplicationContext context, String schemaurl, String specialPattern, Map<String, String> relationDesc) {
        // The context path is prepended to each pattern below, so schemaurl has to include it;
        // getBean throws if no bean has this name.
        ServletContext servletContext = (ServletContext) context.getBean("servletContext");
        String contextPath = servletContext.getContextPath();
        Map<String, MappingsMetaObj> mappings = Maps.newHashMap();
        Map<String, RequestMappingHandlerMapping> matchingBeans = BeanFactoryUtils
                .beansOfTypeIncludingAncestors(context, RequestMappingHandlerMapping.class, true, false);
        if (!matchingBeans.isEmpty()) {
            ArrayList<HandlerMapping> handlerMappings = new ArrayList<>(matchingBeans.values());
            AnnotationAwareOrderComparator.sort(handlerMappings);
            // Only the bean under this exact name is scanned, and it must exist since it is
            // dereferenced next.
            RequestMappingHandlerMapping requestmappings = matchingBeans.get("requestMappingHandlerMapping");
            Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestmappings.getHandlerMethods();
            for (RequestMappingInfo requestMappingInfo : handlerMethods.keySet()) {
                // 解析handlerMethods的key为RequestMappingInfo类, 获得uri
                StringBuilder uribuilder = new StringBuilder("");
                // Patterns are joined, not split: a mapping with two URL patterns yields "a || b",
                // which then fully matches none of the regexes below.
                for (Iterator<?> iterator = requestMappingInfo.getPatternsCondition().getPatterns().iterator(); iterator.hasNext(); ) {
                    Object expression = iterator.next();
                    uribuilder.append(expression.toString());
                    if (iterator.hasNext()) {
                        uribuilder.append(STRING_INFIX);
                    }
                }
                String uri = contextPath.concat(uribuilder.toString());
                // 获得请求方式
                StringBuilder methodbuilder = new StringBuilder("");
                for (Iterator<?> iterator = requestMappingInfo.getMethodsCondition().getMethods().iterator(); iterator.hasNext(); ) {
                    Object expression = iterator.next();
                    methodbuilder.append(expression.toString());
                    if (iterator.hasNext()) {
                        methodbuilder.append(STRING_INFIX);
                    }
                }
                String method = methodbuilder.toString();
                // 获得返回参数类型
                StringBuilder prodbuilder = new StringBuilder("");
                for (Iterator<?> iterator = requestMappingInfo.getProducesCondition().getExpressions().iterator(); iterator.hasNext(); ) {
                    Object expression = iterator.next();
                    prodbuilder.append(expression.toString());
                    if (iterator.hasNext()) {
                        prodbuilder.append(STRING_INFIX);
                    }
                }
                String produce = prodbuilder.toString();
                // 获得请求内容类型
                StringBuilder consumebuilder = new StringBuilder("");
                for (Iterator<?> iterator = requestMappingInfo.getConsumesCondition().getExpressions().iterator(); iterator.hasNext(); ) {
                    Object expression = iterator.next();
                    consumebuilder.append(expression.toString());
                    if (iterator.hasNext()) {
                        consumebuilder.append(STRING_INFIX);
                    }
                }
                String consume = consumebuilder.toString();
                // String.matches needs a full match: with schemaurl "/app/users", only
                // "/app/users/pages" qualifies here, and produces must be exactly this single
                // media type.
                if (uri.matches(schemaurl.concat(PAGES_URI_PATTERN_POSTFIX)) && RequestMethod.POST.name().equals(method) && produce.equals("application/json;charset=UTF-8")) {
                    // 分页元数据
                    MappingsMetaObj mapping = new MappingsMetaObj(uri, produce, RequestMethod.POST.name(), "分页列表");
                    mappings.put(PAGE_URI_KEY, mapping);
                }
                // Import is recognised by its consumes type; whatever produces string the mapping
                // has is stored unchecked.
                if (uri.matches(schemaurl.concat(IMPORT_EXCEL_URI_PATTERN_POSTFIX)) && RequestMethod.POST.name().equals(method) && consume.equals("multipart/form-data")) {
                    // EXCEL导入元数据
                    MappingsMetaObj mapping = new MappingsMetaObj(uri, produce, RequestMethod.POST.name(), "Excel数据导入");
                    mappings.put(EXCEL_IMPORT_URI_KEY, mapping);
                }
                // Detail, update and delete share one path test and differ only by method: GET,
                // PUT and DELETE on "/app/users/{id}" fill detail, update and delete.
                if (uri.matches(schemaurl.concat(specialPattern)) && RequestMethod.GET.name().equals(method) && produce.equals("application/json;charset=UTF-8")) {
                    // 详情元数据
                    MappingsMetaObj mapping = new MappingsMetaObj(uri, produce, RequestMethod.GET.name(), "详情");
                    mappings.put(DETAIL_URI_KEY, mapping);
                }
                // The checks are independent and write to one map, so a later match replaces an
                // earlier one under the same key.
                if (uri.matches(schemaurl) && RequestMethod.POST.name().equals(method) && produce.equals("application/json;charset=UTF-8")) {
                    // 新增元数据
                    MappingsMetaObj mapping = new MappingsMetaObj(uri, produce, RequestMethod.POST.name(), "新增");
                    mappings.put(CREATE_URI_KEY, mapping);
                }
                if (uri.matches(schemaurl.concat(specialPattern)) && RequestMethod.PUT.name().equals(method) && produce.equals("application/json;charset=UTF-8")) {
                    // 编辑元数据
                    MappingsMetaObj mapping = new MappingsMetaObj(uri, produce, RequestMethod.PUT.name(), "修改");
                    mappings.put(UPDATE_URI_KEY, mapping);
                }
                if (uri.matches(schemaurl.concat(specialPattern)) && RequestMethod.DELETE.name().equals(method) && produce.equals("application/json;charset=UTF-8")) {
                    // 删除元数据
                    MappingsMetaObj mapping = new MappingsMetaObj(uri, produce, RequestMethod.DELETE.name(), "删除");
                    mappings.put(DELETE_URI_KEY, mapping);
                }
                // 具备子表：子表分页元数据
                if (null != relationDesc) {
                    for (Map.Entry<String, String> descentry : relationDesc.entrySet()) {
                        if (uri.matches(schemaurl.concat("/").concat(descentry.getKey()).concat(PAGES_URI_PATTERN_POSTFIX)) && RequestMethod.POST.name().equals(method) && produce.equals("application/json;charset=UTF-8")) {
                            // 子表分页元数据
                            MappingsMetaObj mapping = new MappingsMetaObj(uri, produce, RequestMethod.POST.name(), descentry.getValue().concat(" - 分页列表"));
                            mappings.put(descentry.getKey(), mapping);
                        }
                    }
                }
            }
        }
        // Empty when no handler mapping bean exists or nothing matched.
        return mappings;
    }

    /**
     * Returns the stored map itself, so a caller's changes are seen by every other caller.
     */
    public Map<String, MappingsMetaObj> getCrudmappings() {
        return crudmappings;
    }

}
