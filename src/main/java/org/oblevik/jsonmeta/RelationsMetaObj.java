/*
 * Plain data for one table relation: master and slave table and column, a relation label and a
 * master flag, with Lombok accessors and both constructors.
 */
package org.oblevik.jsonmeta;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 自定义关联元数据
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RelationsMetaObj {

    private boolean isMaster;

    private String relation;

    private String masterTable;

    private String masterColumn;

    private String slaveTable;

    private String slaveColumn;

}
