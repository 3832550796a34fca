/*
 * Wraps Jackson's serialization-side introspection of a class and iterates the properties Jackson
 * would write, getter-only and read-only ones included.
 */
package org.oblevik.jsonmeta;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import java.util.Iterator;

import lombok.Data;

/**
 * 自定义对象元数据，遍历Jackson序列化时的属性
 */
@Data
public class ObjectMetadata implements Iterable<BeanPropertyDefinition> {

    private final BeanDescription description;

    public ObjectMetadata(ObjectMapper objectMapper, Class<?> type) {
        SerializationConfig config = objectMapper.getSerializationConfig();
        this.description = config.introspect(config.constructType(type));
    }

    @Override
    public Iterator<BeanPropertyDefinition> iterator() {
        // Each call starts a new iterator over the introspected properties, so one instance can be
        // looped more than once.
        return description.findProperties().iterator();
    }

}
