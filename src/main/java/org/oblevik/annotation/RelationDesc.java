/*
 * Runtime type annotation that names one relation and describes it; SeniorDto carries an array of
 * these in its relation element.
 */
package org.oblevik.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * hotpotmaterial自定义关联描述注解
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RelationDesc {

    String name() default ""; // 关联名称
    String description() default ""; // 关联描述

}
