/*
 * Boots a Spring application whose controller serves JSON Schema built by one ResourceMetaManager
 * from the order classes' annotations and the registered request mappings.
 */
package org.oblevik.example;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.oblevik.jsonmeta.ResourceMetaManager;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * 示例应用：提供订单的JSON Schema
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * The manager receives the ObjectMapper bean from the context, so introspection uses the same
     * Jackson settings that the application's responses use.
     */
    @Bean
    public ResourceMetaManager resourceMetaManager(ObjectMapper objectMapper, ApplicationContext context) {
        return new ResourceMetaManager(objectMapper, context);
    }

}
