package org.oblevik.annotation;

/**
 * hotpotmaterial自定义标记注解
 */
public @interface Secret {

}
