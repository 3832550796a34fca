package org.oblevik.jsonmeta;

import java.beans.ConstructorProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 自定义关联元数据
 */
@Data
@NoArgsConstructor
public class RelationsMetaObj {

    private boolean isMaster;

    private String relation;

    private String masterTable;

    private String masterColumn;

    private String slaveTable;

    private String slaveColumn;

    @ConstructorProperties({"isMaster", "relation", "masterTable", "masterColumn", "slaveTable", "slaveColumn"})
    public RelationsMetaObj(boolean isMaster, String relation, String masterTable, String masterColumn,
            String slaveTable, String slaveColumn) {
        this.isMaster = isMaster;
        this.relation = relation;
        this.masterTable = masterTable;
        this.masterColumn = masterColumn;
        this.slaveTable = slaveTable;
        this.slaveColumn = slaveColumn;
    }

}
