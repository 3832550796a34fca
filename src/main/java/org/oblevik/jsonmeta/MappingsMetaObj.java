/*
 * One endpoint's path, produced media type, HTTP method and description; equality compares all
 * four.
 */
package org.oblevik.jsonmeta;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * 自定义接口元数据
 */
@Data
@AllArgsConstructor
public class MappingsMetaObj {

    private String uri; // 请求路径

    private String produce; // 返回参数类型

    private String method; // 请求方式

    private String description; // 接口描述

}
