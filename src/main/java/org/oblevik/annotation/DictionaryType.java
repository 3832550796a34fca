/*
 * Marks an entity or DTO field, at runtime, with the name of its dictionary; it is declared a bean
 * validation constraint but lists no validator class.
 */
package org.oblevik.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;

/**
 * 实体字段属性（pojo、dto）的自定义字典校验注解
 * <p>
 * {@link #dictName()} 指定字段对应的字典名称
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = {})
public @interface DictionaryType {

    String dictName() default ""; // 字典名称

}
