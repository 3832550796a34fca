/*
 * Describes one bean property. The constructor takes Jackson's annotated member, wraps a primitive
 * raw type and maps it to a JSON type name; constraint, relation and nesting fields are set
 * afterwards. A nested object property either carries its own properties map or, when its class is
 * already being expanded, only a reference path.
 */
package org.oblevik.jsonmeta;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;

import java.math.BigInteger;
import java.time.temporal.TemporalAccessor;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.ClassUtils;

/**
 * 自定义JSON Schema属性元数据
 */
@Data
public class JsonSchemaProperty {

    private String name; // 属性名称

    private String type; // JSON Schema类型

    /**
     * Left out of the JSON output, so the Java class stays with the object but is never sent.
     */
    @JsonIgnore
    private Class<?> rawType; // 属性的Java类型

    private boolean required;

    private boolean readonly;

    private String title; // 关联对象类名

    private String description;

    private String mappingName; // 映射字段名称

    private String pattern;

    private Integer maxLength;

    private Integer minLength;

    private Long maximum;

    private Long minimum;

    private String dictName; // 字典名称

    private String relationType;

    private String relationMappedAttr;

    private String relationMasterColumn;

    private String relationSlaveColumn;

    private String tableName; // 关联对象数据表名称

    private String reference; // 已解析对象的引用路径

    private Map<String, JsonSchemaProperty> properties;

    private String jsonSchemaLink;

    private int sortNo;

    /**
     * member must not be null. For a List<OrderItem> field the raw type is List, which jsonType
     * maps to array.
     */
    public JsonSchemaProperty(String name, boolean required, boolean readonly, AnnotatedMember member) {
        this.name = name;
        this.required = required;
        this.readonly = readonly;
        this.rawType = member.getRawType();
        this.type = jsonType(ClassUtils.primitiveToWrapper(rawType));
    }

    /**
     * The first matching check wins. Arrays and collections come first, so int[] is array.
     * Integral wrappers and BigInteger are tested before Number, so Long is integer and BigDecimal
     * is number. Text, enums and date/time types are string. Anything else, such as Map or an
     * Iterable that is not a Collection, is object.
     */
    private static String jsonType(Class<?> type) {
        if (type.isArray() || Iterable.class.equals(type) || Collection.class.isAssignableFrom(type)) {
            return "array";
        }
        if (Boolean.class.equals(type)) {
            return "boolean";
        }
        if (Byte.class.equals(type) || Short.class.equals(type) || Integer.class.equals(type)
                || Long.class.equals(type) || BigInteger.class.equals(type)) {
            return "integer";
        }
        if (Number.class.isAssignableFrom(type)) {
            return "number";
        }
        if (CharSequence.class.isAssignableFrom(type) || Character.class.equals(type) || type.isEnum()
                || Date.class.isAssignableFrom(type) || Calendar.class.isAssignableFrom(type)
                || TemporalAccessor.class.isAssignableFrom(type)) {
            return "string";
        }
        return "object";
    }

}
