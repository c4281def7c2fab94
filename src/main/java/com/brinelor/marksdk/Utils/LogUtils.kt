/*
 * Sends debug and error messages to android.util.Log under one fixed tag.
 */
package com.brinelor.marksdk.Utils

import android.util.Log

object LogUtils {

    private const val TAG = "marksdk"

    fun d(msg: String) {
        Log.d(TAG, msg)
    }

    fun e(msg: String) {
        Log.e(TAG, msg)
    }
}
