/*
 * Holds one shared status parser and three package builders: a status block is checked and decoded
 * into Status, while Start, Data and End build byte arrays whose first byte (0x01, 0x02, 0x03)
 * names the package, with multi-byte numbers written big-endian.
 */
package com.brinelor.marksdk.Bean

/**
 * 价签通信包：状态包的解析，起始包、数据包、结束包的组装
 */
object Package {

    /*** 价签状态 ***/
    var status: Status? = Status()

    /*** 起始包 ***/
    val start = Start()

    /*** 数据包 ***/
    val data = Data()

    /*** 结束包 ***/
    val end = End()

    class Status {

        /*** 价签类型 ***/
        var eink = 0

        var eink_type = 0

        var eink_pixel = 0

        /*** 价签当前的OID值 ***/
        var oid = 0

        /*** 0xFF/0xFE 接收中，0xF0 显示中，0xE0 已显示，0x00 空闲 ***/
        var xcode: Byte = 0

        /*** 价签等待的下一个包号 ***/
        var recv = 0

        /**
         * 解析16字节的状态块，第16字节为前15字节的CRC8，不符时返回false且不改动
         */
        fun set(bytes: ByteArray, offset: Int): Boolean {
            // The array needs at least offset+16 bytes, or copyOfRange or the indexing below
            // throws.
            if (CRC8.calcCrc8(bytes.copyOfRange(offset, offset + 15)) != bytes[offset + 15]) {
                return false
            }
            eink = bytes[offset].toInt() and 0xFF
            eink_type = bytes[offset + 1].toInt() and 0xFF
            eink_pixel = bytes[offset + 2].toInt() and 0xFF
            // Two bytes big-endian: 0x12 then 0x34 give oid 0x1234.
            oid = ((bytes[offset + 3].toInt() and 0xFF) shl 8) or (bytes[offset + 4].toInt() and 0xFF)
            xcode = bytes[offset + 5]
            recv = ((bytes[offset + 6].toInt() and 0xFF) shl 8) or (bytes[offset + 7].toInt() and 0xFF)
            return true
        }
    }

    class Start {

        fun get(oid: Int, size: Int, maskTemperature: Byte, crc8: Byte, flag: Byte, paclen: Int): ByteArray {
            // Eleven bytes: 0x01, oid in two bytes, size in four, then mask, crc8, flag and
            // paclen, which keeps only its low byte.
            return byteArrayOf(0x01, (oid shr 8).toByte(), oid.toByte(), (size shr 24).toByte(), (size shr 16).toByte(),
                (size shr 8).toByte(), size.toByte(), maskTemperature, crc8, flag, paclen.toByte())
        }
    }

    class Data {

        fun get(pckid: Int, data: ByteArray, offset: Int, len: Int): ByteArray {
            // len sits in one header byte, so it must stay within 0–255 for the header to match
            // the bytes appended.
            return byteArrayOf(0x02, (pckid shr 8).toByte(), pckid.toByte(), len.toByte()) + data.copyOfRange(offset, offset + len)
        }
    }

    class End {

        fun get(): ByteArray {
            return byteArrayOf(0x03)
        }
    }
}
