/*
 * Writes image data to an NFC-A tag in three phases: a start package, a run of data packages and
 * an end package, each sent through writeNfcA. The phases share actionOid and actionPckid on this
 * instance, so writeStartPackage must run first. It fixes the OID and the first package number,
 * which is zero or the tag's reported resume point. writeDataPackage advances actionPckid and
 * writeEndPackage closes the transfer. Each phase reconnects through ConnectUtils after a failure,
 * retries a bounded number of times and reports progress through LogUtils and
 * UpdateHelper.dataThreadDispatch.
 */
package com.brinelor.marksdk.Utils

import android.nfc.tech.NfcA

import com.brinelor.marksdk.Bean.CRC8
import com.brinelor.marksdk.Bean.Package
import com.brinelor.marksdk.UpdateHelper
import com.brinelor.marksdk.task.asynctask.IPublishProgress

import java.io.IOException

/**
 * State carries over between images: actionOid keeps its last value, so a later start on the same
 * tag with a matching OID can resume instead of restarting.
 */
class WriteNFCDataUtils {

    /*** 连接超时时间 ***/
    private val timeout = 30

    /*** 延时时间 ***/
    private val delay = 15

    /*** 设定的OID值 ***/
    private var actionOid = 0xFFFF

    /*** 设定的包号 ***/
    private var actionPckid = 0x0000

    /**
     * CRC of the whole image, computed in writeStartPackage and embedded in the start package.
     */
    private var crc8: Byte? = null

    /*** 设定每次传输数据包的长度 ***/
    var nfca_paclen = 64

    /*** 价签类型 ***/
    var tag_type = 0

    fun setPcklen(len: Int) {
        nfca_paclen = len
    }

    /**
     * 发送起始包
     * @param mfc 标签通信实例
     * @param len 图片数据包长度
     * @param maskTemperature 遮罩温度
     * @param type 价签类型
     * @param bmpPixData byte[] bpm图片数据
     */
    fun writeStartPackage(mfc: NfcA, len: Int?, maskTemperature: Int, type: Int, bmpPixData: ByteArray): Int {
        // Packs type as high nibble type / 3 and low nibble type % 3; for example, type 7 gives
        // 0x20 or 1 = 0x21. Returns 0 for a verified resume, 1 if the tag is already displaying, 2
        // after a fresh start package is written, -1 for a failed resume check, -2 when attempts
        // run out and -3 for a model mismatch.
        tag_type = type / 3
        tag_type = tag_type shl 4
        tag_type = tag_type or (type % 3)

        var tryTime = 1
        var isConnected = false
        var readStatus = 0
        // 是否为续传
        var renew = false
        // Throws if len is null. For len 1500: 1500 / 512 = 2, (2 + 1) * 6 = 18; it is only
        // logged.
        val delayTime = (len!! / 512 + 1) * 6
        var sendArray: ByteArray? = null

        // State machine with four passes (tryTime 1 to 4). readStatus 0 reads the tag status and
        // builds the start package, 1 writes it and 2 re-reads the status to confirm a resume.
        while (tryTime < 5) {
            tryTime++

            if (!isConnected) {
                isConnected = ConnectUtils().connectNfcA(delay, 3, timeout, mfc)
                if (isConnected) {
                    LogUtils.d("NFC连接成功")
                    UpdateHelper.dataThreadDispatch!!.addListData("NFC连接成功")
                } else {
                    LogUtils.d("NFC连接失败")
                    UpdateHelper.dataThreadDispatch!!.addListData("NFC连接失败")
                }
            }

            try {
                // 延时等待连接稳定
                Thread.sleep(delay.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

            if (!isConnected) {
                continue
            }

            when (readStatus) {
                0, 2 -> {
                    val readNFCData = ReadNFCData()
                    // The status record is the last 16 bytes of the block read at address 0x00; a
                    // shorter reply forces a reconnect.
                    val back = readNFCData.readNfcA(0x00, mfc)
                    if (back == null || back.size < 16) {
                        isConnected = false
                        continue
                    }

                    if (readStatus == 0) {
                        crc8 = CRC8.calcCrc8(bmpPixData)
                        if (Package.status!!.set(back, back.size - 16)) {
                            // A panel with eink_type 0 must match the full packed type; otherwise
                            // only eink_pixel is compared, against the low nibble.
                            if ((Package.status!!.eink_type == 0 && Package.status!!.eink != tag_type) || (Package.status!!.eink_type != 0 && Package.status!!.eink_pixel != tag_type and 0xF)) {
                                LogUtils.e("型号不匹配!!!")
                                UpdateHelper.dataThreadDispatch!!.addListData("型号不匹配!!!")
                                return -3
                            }

                            // A resume is possible only when this instance already holds a real
                            // OID that the tag reports. xcode FF or FE means an unfinished
                            // transfer: the tag's recv count becomes the next package and the
                            // start flag is 0xFE. F0 or E0 means no image data is needed.
                            if (Package.status!!.oid == actionOid && actionOid != 0xFFFF) {
                                if (Package.status!!.xcode == 0xFF.toByte() || Package.status!!.xcode == 0xFE.toByte()) {
                                    LogUtils.d("续传中..." + Package.status!!.recv)
                                    UpdateHelper.dataThreadDispatch!!.addListData("续传中..." + Package.status!!.recv)
                                    readStatus = 1
                                    renew = true
                                    actionPckid = Package.status!!.recv
                                    sendArray = Package.start.get(actionOid, bmpPixData.size, maskTemperature.toByte(), crc8!!, 0xFE.toByte(), nfca_paclen)
                                } else if (Package.status!!.xcode == 0xF0.toByte() || Package.status!!.xcode == 0xE0.toByte()) {
                                    LogUtils.d("正在显示或已显示完成!!!")
                                    UpdateHelper.dataThreadDispatch!!.addListData("正在显示或已显示完成!!!")
                                    return 1
                                }
                            }

                            // A new OID is the tag's OID plus one, wrapped to 16 bits; 0x1234
                            // becomes 0x1235 and 0xFFFF becomes 0x0000. Otherwise the previous OID
                            // is kept.
                            if (actionOid == 0xFFFF || Package.status!!.oid == 0xFFFF) {
                                actionOid = (Package.status!!.oid + 1) and 0xFFFF
                            }

                            // Fresh start: packages count from zero and the start flag is 0xFF.
                            if (readStatus == 0) {
                                actionPckid = 0
                                readStatus = 1
                                sendArray = Package.start.get(actionOid, bmpPixData.size, maskTemperature.toByte(), crc8!!, 0xFF.toByte(), nfca_paclen)
                            }
                        } else if (readStatus == 0) {
                            // If the status cannot be parsed, a fresh start is still sent with
                            // whatever actionOid currently holds.
                            actionPckid = 0
                            readStatus = 1
                            sendArray = Package.start.get(actionOid, bmpPixData.size, maskTemperature.toByte(), crc8!!, 0xFF.toByte(), nfca_paclen)
                        } else {
                            isConnected = false
                        }
                    }
                    // Only a resume reaches this check. It succeeds when the tag echoes the same
                    // OID with FE or FF.
                    if (readStatus == 2) {
                        if (Package.status!!.set(back, back.size - 16)) {
                            if (Package.status!!.oid == actionOid && (Package.status!!.xcode == 0xFE.toByte() || Package.status!!.xcode == 0xFF.toByte())) {
                                LogUtils.d("起始包执行成功")
                                UpdateHelper.dataThreadDispatch!!.addListData("起始包执行成功")
                                return 0
                            }
                            return -1
                        } else {
                            isConnected = false
                        }
                    }
                }
            }
            if (readStatus == 1) {
                // A failed write keeps readStatus at 1, so the next pass reconnects and resends
                // the same start package.
                if (writeNfcA(sendArray!!, mfc)) {
                    readStatus = 2
                    LogUtils.d("写入起始包数据成功!!!")
                    UpdateHelper.dataThreadDispatch!!.addListData("写入起始包数据成功!!!")
                } else {
                    LogUtils.d("起始包发送失败!!!")
                    UpdateHelper.dataThreadDispatch!!.addListData("起始包发送失败!!!")
                    isConnected = false
                }
            }
            // A fresh start returns 2 once its start package is written. Only a resume keeps looping
            // to verify with readStatus 2.
            if (!renew && readStatus == 2) {
                LogUtils.d("等待就绪:" + delayTime + " ms")
                UpdateHelper.dataThreadDispatch!!.addListData("等待就绪:" + delayTime + " ms")
                return 2
            }
        }
        // Reached once all four passes end without a result.
        return  -2
    }

    /**
     * 写入数据
     * @param data 需要写入的数据
     */
    fun writeNfcA(data: ByteArray, mfc: NfcA): Boolean {
        // An empty payload returns false without contacting the tag.
        if (data.isEmpty()) {
            return false
        }
        // Frame is 0x3A, a length byte and the payload. The length is cut to one byte, so only
        // payloads up to 255 bytes keep a true length.
        var cmd = ByteArray(data.size + 2)
        cmd[0] = 0x3A.toByte()
        cmd[1] = data.size.toByte()
        System.arraycopy(data, 0, cmd, 2, data.size)
        try {
            val resp = mfc.transceive(cmd)
            // Only a first response byte of 0x0A counts as success.
            if (resp != null && resp[0] == 0x0A.toByte()) {
                return true
            }
        } catch (ex: IOException) {
            ex.printStackTrace()
            LogUtils.e("NFC连接被断开")
            UpdateHelper.dataThreadDispatch!!.addListData("NFC连接被断开")
        }
        return false
    }

    /**
     * 写入图片数据
     */
    fun writeDataPackage(mfc: NfcA, publishProgress: IPublishProgress<Int>?, imagedata: ByteArray): Boolean {
        if (imagedata.size < 1) {
            return false
        }
        var trytime = 1
        var packLen = 0
        var isConnected = true
        var count: Int
        // Packages are sliced from this copy rather than from the caller's array.
        val data = ByteArray(imagedata.size)
        System.arraycopy(imagedata, 0, data, 0, imagedata.size)
        var onePack: ByteArray

        LogUtils.d("开始写入数据包")
        UpdateHelper.dataThreadDispatch!!.addListData("开始写入数据包")
        // Skips the transfer if a resumed package number is already past the end; with 64-byte
        // packages, 1000 bytes and actionPckid 16, 1024 > 1000 returns true.
        count = actionPckid * nfca_paclen
        // 数据写入完成
        if (count > data.size) {
            LogUtils.d("数据包数据已经写入!!!")
            UpdateHelper.dataThreadDispatch!!.addListData("数据包数据已经写入!!!")
            return true
        }
        count = 0
        while (count < data.size) {
            trytime = 1
            while (trytime <= 5) {
                trytime++
                if (!isConnected) {
                    isConnected = ConnectUtils().connectNfcA(delay, 3, timeout, mfc)
                    if (isConnected) {
                        LogUtils.d("已重连，包号：" + actionPckid)
                        UpdateHelper.dataThreadDispatch!!.addListData("已重连，包号：" + actionPckid)
                    } else {
                        LogUtils.d("重连失败，包号：" + actionPckid)
                        UpdateHelper.dataThreadDispatch!!.addListData("重连失败，包号：" + actionPckid)
                    }
                }
                if (!isConnected) {
                    continue
                }
                // The offset is recomputed from actionPckid on every attempt, so a resume at
                // package 3 with 64-byte packages starts at byte 192.
                count = actionPckid * nfca_paclen
                //数据写入完成
                if (count >= data.size) {
                    return true
                }
                // The last package carries the remainder. 1000 bytes at 64 per package gives 15
                // full packages (960 bytes) and a final one of 40.
                packLen = if (data.size - count >= nfca_paclen) {
                    nfca_paclen
                } else {
                    data.size - count
                }
                onePack = Package.data.get(actionPckid, data, count, packLen)

                if (UpdateHelper.isAddPackageData) {
                    UpdateHelper.dataThreadDispatch!!.addListData("状态包数据=" + ByteUtil.toHexString(onePack))
                }

                LogUtils.d("状态包数据=" + ByteUtil.toHexString(onePack))

                if (writeNfcA(onePack, mfc)) {
                    break
                }
                // A failed write forces a reconnect before the next of the five attempts for this
                // package.
                isConnected = false
            }
            // After five failures actionPckid still points at the failed package, so a later call
            // restarts there.
            if (!isConnected) {
                LogUtils.e("写入数据包错误！出错包号：" + actionPckid)
                UpdateHelper.dataThreadDispatch!!.addListData("写入数据包错误！出错包号：" + actionPckid)
                return false
            }
            actionPckid++
            count += packLen

            // Reports actionPckid + 1, which is read after the increment.
            publishProgress?.showProgress(arrayOf(actionPckid + 1))
        }
        LogUtils.e("写入数据包成功!!!")
        UpdateHelper.dataThreadDispatch!!.addListData("写入数据包成功!!!")
        return true

    }

    /**
     * 发送结束包
     */
    fun writeEndPackage(mfc: NfcA): Boolean {

        // Built once; each retry resends these same bytes.
        val endPackage = Package.end.get()
        var isConnected = true
        var trytime = 1

        LogUtils.d("开始写入结束包")
        UpdateHelper.dataThreadDispatch!!.addListData("开始写入结束包")

        // Up to five attempts, each reconnecting first if the previous one failed.
        while (trytime <= 5) {
            trytime++
            if (!isConnected) {
                isConnected = ConnectUtils().connectNfcA(delay, 3, timeout, mfc)
                if (isConnected) {
                    LogUtils.e("已重连")
                    UpdateHelper.dataThreadDispatch!!.addListData("已重连")
                } else {
                    LogUtils.e("重连失败")
                    UpdateHelper.dataThreadDispatch!!.addListData("重连失败")
                }

            }
            if (!isConnected) {
                continue
            }
            if (UpdateHelper.isAddPackageData) {
                UpdateHelper.dataThreadDispatch!!.addListData("结束包数据:=" + ByteUtil.toHexString(endPackage) + " ")
            }

            LogUtils.d("结束包数据:=" + ByteUtil.toHexString(endPackage) + " ")

            if (writeNfcA(endPackage, mfc)) {
                break
            }
            isConnected = false
        }
        // False only when the last attempt ended without a successful write.
        if (!isConnected) {
            LogUtils.e("写入结束包数据错误！")
            UpdateHelper.dataThreadDispatch!!.addListData("写入结束包数据错误！ ")
            return false
        }
        LogUtils.d("写入结束包数据成功！")
        UpdateHelper.dataThreadDispatch!!.addListData("写入结束包数据成功！ ")
        return true
    }



}
