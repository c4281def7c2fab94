/*
 * Tries up to times attempts to connect an NfcA tag, closing an open connection first and setting
 * the timeout only after connect succeeds. Only IOException, including TagLostException, is
 * caught; after each failure it sleeps delay ms.
 */
package com.brinelor.marksdk.Utils

import android.nfc.tech.NfcA

import java.io.IOException

class ConnectUtils {

    /**
     * 连接标签
     * @param delay 失败后的延时时间
     * @param times 尝试次数
     * @param timeout 连接超时时间
     * @param mfc 标签通信实例
     */
    fun connectNfcA(delay: Int, times: Int, timeout: Int, mfc: NfcA): Boolean {
        // times of 0 or less skips the loop and returns false without touching mfc.
        for (i in 1..times) {
            try {
                if (mfc.isConnected) {
                    mfc.close()
                }
                mfc.connect()
                mfc.timeout = timeout
                return true
            } catch (e: IOException) {
                LogUtils.e("NFC连接失败:" + e)
            }
            try {
                Thread.sleep(delay.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        return false
    }
}
