package com.brinelor.marksdk

/**
 * 写入过程的消息列表与设置
 */
object UpdateHelper {

    /*** 写入过程的消息 ***/
    var dataThreadDispatch: DataThreadDispatch? = DataThreadDispatch()

    /*** 消息中是否加入每个包的数据 ***/
    var isAddPackageData = false
}
