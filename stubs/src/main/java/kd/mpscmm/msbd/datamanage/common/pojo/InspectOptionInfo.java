/*
 * Stand-in for the outside module kd.mpscmm.msbd (data management): the options of one inspection run.
 */
package kd.mpscmm.msbd.datamanage.common.pojo;

import java.io.Serializable;

public class InspectOptionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 巡检数据类型：0 元数据，1 业务数据 */
    private int bizDataType;

    public void setBizDataType(int bizDataType) {
        this.bizDataType = bizDataType;
    }
}
