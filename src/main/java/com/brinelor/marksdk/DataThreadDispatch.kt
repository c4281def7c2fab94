/*
 * Appends message strings to a list wrapped by Collections.synchronizedList, so each single add or
 * get is synchronized.
 */
package com.brinelor.marksdk

import java.util.Collections

/**
 * 收集写入线程的消息，供调用者读取
 */
class DataThreadDispatch {

    /*** 消息列表 ***/
    val listData: MutableList<String> = Collections.synchronizedList(ArrayList())

    fun addListData(data: String) {
        listData.add(data)
    }
}
