/*
 * Sends the NfcA READ command 0x30 with the page cut to one byte and returns the raw reply, or
 * logs an IOException and returns null.
 */
package com.brinelor.marksdk.Utils

import android.nfc.tech.NfcA

import java.io.IOException

class ReadNFCData {

    /**
     * 读取标签数据
     * @param page 起始页
     * @return 读到的数据，标签丢失时为null
     */
    fun readNfcA(page: Int, mfc: NfcA): ByteArray? {
        try {
            return mfc.transceive(byteArrayOf(0x30, page.toByte()))
        } catch (e: IOException) {
            LogUtils.e("读取数据失败:" + e)
        }
        return null
    }
}
