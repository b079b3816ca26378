package com.sydara.dgwq.downapk;

/**
 *
 * @Description:下载对象基类
 */
public abstract class AbsBean {

}
