/*
 * Replaces NfcA's transceive with answers computed from this object's fields rather than from a
 * real tag.
 */
package com.brinelor.marksdk.stubs

import android.nfc.Tag
import android.nfc.TagLostException
import android.nfc.tech.NfcA

import com.brinelor.marksdk.Bean.CRC8

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBasicTagTechnology

/**
 * Stand-in for the NFC e-ink price tag: a Robolectric shadow of NfcA that keeps the tag's status and
 * the image it received, and answers READ and the 0x3A frames of the start, data and end packages.
 */
@Implements(NfcA::class)
class ShadowNfcA : ShadowBasicTagTechnology() {

    /*** 价签在感应区内 ***/
    var present = true

    var eink = 0

    var eink_type = 0

    var eink_pixel = 0

    var oid = 0

    var xcode = 0

    var recv = 0

    /*** 状态块读回时CRC错误 ***/
    var damaged = false

    /*** 拒收接下来的几个0x3A帧 ***/
    var refuse = 0

    /*** 收到的图片数据 ***/
    var image = ByteArray(0)

    /*** 已收到的字节数 ***/
    private var received = 0

    private var timeout = 0

    private var crc8: Byte = 0

    private var paclen = 0

    /**
     * Ignores the tag, so newInstance can pass null; the real NfcA constructor reads the tag's
     * extras and fails on null.
     */
    @Implementation
    protected fun __constructor__(tag: Tag?) {
    }

    @Implementation
    override fun connect() {
        if (!present) {
            throw TagLostException()
        }
        super.connect()
    }

    /**
     * Only stores the value; unlike the real NfcA, it never limits how long transceive waits.
     */
    @Implementation
    protected fun setTimeout(timeout: Int) {
        this.timeout = timeout
    }

    @Implementation
    protected fun transceive(data: ByteArray): ByteArray {
        // Not being connected gives TagLostException here, while the real NfcA throws
        // IllegalStateException.
        if (!present || !isConnected()) {
            throw TagLostException()
        }
        if (data[0] == 0x30.toByte()) {
            val block = byteArrayOf(eink.toByte(), eink_type.toByte(), eink_pixel.toByte(), (oid shr 8).toByte(), oid.toByte(),
                xcode.toByte(), (recv shr 8).toByte(), recv.toByte(), 0, 0, 0, 0, 0, 0, 0)
            val crc = CRC8.calcCrc8(block)
            return block + (if (damaged) crc.inc() else crc)
        }
        if (refuse > 0) {
            refuse--
            return byteArrayOf(0x00)
        }
        val taken = data[0] == 0x3A.toByte() && data[1].toInt() and 0xFF == data.size - 2 && take(data.copyOfRange(2, data.size))
        return byteArrayOf(if (taken) 0x0A else 0x00)
    }

    private fun take(payload: ByteArray): Boolean {
        when (payload[0].toInt()) {
            0x01 -> {
                oid = bigEndian(payload, 1, 2)
                crc8 = payload[8]
                xcode = payload[9].toInt() and 0xFF
                paclen = payload[10].toInt() and 0xFF
                if (xcode == 0xFF) {
                    image = ByteArray(bigEndian(payload, 3, 4))
                    received = 0
                    recv = 0
                }
                return true
            }
            0x02 -> {
                if (bigEndian(payload, 1, 2) != recv) {
                    return false
                }
                val len = payload[3].toInt() and 0xFF
                System.arraycopy(payload, 4, image, recv * paclen, len)
                received = recv * paclen + len
                recv++
                return true
            }
            0x03 -> {
                if (received != image.size || CRC8.calcCrc8(image) != crc8) {
                    return false
                }
                xcode = 0xF0
                return true
            }
        }
        return false
    }

    /*** 大端无符号数 ***/
    private fun bigEndian(payload: ByteArray, offset: Int, len: Int): Int {
        var v = 0
        for (i in offset until offset + len) {
            v = (v shl 8) or (payload[i].toInt() and 0xFF)
        }
        return v
    }

    companion object {

        @JvmStatic
        fun newInstance(): NfcA {
            return Shadow.newInstance(NfcA::class.java, arrayOf<Class<*>>(Tag::class.java), arrayOf<Any?>(null))
        }
    }
}
