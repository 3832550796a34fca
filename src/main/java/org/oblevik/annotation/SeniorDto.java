/*
 * Runtime type annotation giving a DTO's name and its relations; relation has no default, so every
 * use must supply it, even as an empty array.
 */
package org.oblevik.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *
 * hotpotmaterial自定义dto注解类型，描述dto名称及其关联
 *
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface SeniorDto {

    String name() default ""; // dto名称

    RelationDesc[] relation();

}
