/*
 * Finds the JSON Schema endpoint of one table among the Spring MVC request mappings. That is a
 * mapping with only GET, producing exactly application/schema+json, whose pattern text contains
 * the table name followed by "s". The lookup runs once in the constructor, and its result, or
 * null, is held in a Lombok-generated property.
 */
package org.oblevik.jsonmeta;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.BeanFactoryUtils;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * 自定义JSON Schema接口元数据
 */
@Data
public class JsonschemaMappingsMetadata {

    /**
     * Null when the table name is blank or no mapping qualified.
     */
    private MappingsMetaObj schemamappings;

    private static final String STRING_INFIX = " || ";


    public JsonschemaMappingsMetadata(
            ApplicationContext context,
            String tableName // 数据表名称
    ) {
        // Blank names skip the scan; without this check an empty name would become the search text
        // "s".
        this.schemamappings = StringUtils.isNotBlank(tableName) ? this.fetchJsonschemaMappings(context, tableName) : null;
    }

    private MappingsMetaObj fetchJsonschemaMappings(ApplicationContext context, String tableName) {
        Map<String, RequestMappingHandlerMapping> matchingBeans = BeanFactoryUtils
                .beansOfTypeIncludingAncestors(context, RequestMappingHandlerMapping.class, true, false);
        if (!matchingBeans.isEmpty()) {
            ArrayList<HandlerMapping> handlerMappings = new ArrayList<>(matchingBeans.values());
            AnnotationAwareOrderComparator.sort(handlerMappings);
            // Only the bean with this exact name is scanned; it must exist, since it is
            // dereferenced next.
            RequestMappingHandlerMapping requestmappings = matchingBeans.get("requestMappingHandlerMapping");
            Map<RequestMappingInfo, HandlerMethod> handlerMethods = requestmappings.getHandlerMethods();
            for (RequestMappingInfo requestMappingInfo : handlerMethods.keySet()) {
                // 解析handlerMethods的key为RequestMappingInfo类, 获得uri
                StringBuilder uribuilder = new StringBuilder("");
                for (Iterator<?> iterator = requestMappingInfo.getPatternsCondition().getPatterns().iterator(); iterator.hasNext(); ) {
                    Object expression = iterator.next();
                    uribuilder.append(expression.toString());
                    if (iterator.hasNext()) {
                        uribuilder.append(STRING_INFIX);
                    }
                }
                // Unlike the CRUD scan, no context path is prepended, so the stored uri is the
                // pattern as declared.
                String uri = uribuilder.toString();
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
                // A plain substring test, not a regex: table "user" matches "/users/schema" but
                // also "/superusers/schema". The first qualifying mapping in iteration order is
                // returned, and the rest are not examined.
                if (uri.contains(tableName.concat("s")) && RequestMethod.GET.name().equals(method) && produce.equals("application/schema+json")) {
                    // 设置json-schema元数据
                    return new MappingsMetaObj(uri, produce, method, "json-schema接口");
                }
            }
        }
        // Reached when no handler mapping bean exists or nothing qualified.
        return null;
    }

}
