/*
 * Top-level schema value. The constructor fills the title, the names and the properties; the other
 * fields start null or false and are set later through Lombok setters.
 */
package org.oblevik.jsonmeta;

import java.util.Map;

import lombok.Data;

/**
 * 自定义JSON Schema元数据
 */
@Data
public class JsonSchema {

    private String title; // 类名

    private String entityName; // 实体名称

    private String tableName; // 数据表名称

    private Map<String, JsonSchemaProperty> properties;

    private boolean senior; // 是否SeniorDto

    private Map<String, String> relationDesc; // 子表名称-描述

    private Map<String, RelationsMetaObj> relations;

    /**
     * Keyed by endpoint name, such as page or detail; null when the schema was fetched without a
     * base path.
     */
    private Map<String, MappingsMetaObj> crudmappings;

    private Map<String, Map<String, MappingsMetaObj>> relationMappings;

    public JsonSchema(String title, String entityName, String tableName, Map<String, JsonSchemaProperty> properties) {
        this.title = title;
        this.entityName = entityName;
        this.tableName = tableName;
        this.properties = properties;
    }

}
