/*
 * Receives progress as an array; the shown callers read only values[0].
 */
package com.brinelor.marksdk.task.asynctask

/**
 * 发布写入进度，由调用者实现
 */
interface IPublishProgress<T> {

    fun showProgress(values: Array<T>)
}
