package com.brinelor.marksdk.Utils

object ByteUtil {

    /**
     * 字节数组转为十六进制字符串，如 {0x3A, 0x0B} 为 "3A0B"
     */
    fun toHexString(bytes: ByteArray): String {
        return bytes.joinToString("") { String.format("%02X", it) }
    }
}
