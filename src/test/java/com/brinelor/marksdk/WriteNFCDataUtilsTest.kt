/*
 * Drives WriteNFCDataUtils against a ShadowNfcA tag that keeps its own status and received image,
 * and checks return codes, progress reports and the messages in the UpdateHelper list. JUnit
 * builds a new instance per test, so mfc, tag and utils start fresh, but the list and
 * isAddPackageData live in a singleton and are reset in setUp.
 */
package com.brinelor.marksdk

import com.brinelor.marksdk.Bean.CRC8
import com.brinelor.marksdk.Bean.Package
import com.brinelor.marksdk.Utils.WriteNFCDataUtils
import com.brinelor.marksdk.stubs.ShadowNfcA
import com.brinelor.marksdk.task.asynctask.IPublishProgress

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class WriteNFCDataUtilsTest {

    private val mfc = ShadowNfcA.newInstance()
    private val tag = Shadow.extract<ShadowNfcA>(mfc)
    private val utils = WriteNFCDataUtils()
    /**
     * 200 bytes 0x00..0xC7, so the tag's size and CRC8 check at the end package covers both length
     * and content.
     */
    private val image = ByteArray(200) { it.toByte() }
    private val progress = ArrayList<Int>()
    private val list = UpdateHelper.dataThreadDispatch!!.listData

    /**
     * Keeps values[0] of each report in progress.
     */
    private val record = object : IPublishProgress<Int> {
        override fun showProgress(values: Array<Int>) {
            progress.add(values[0])
        }
    }

    @Before
    fun setUp() {
        list.clear()
        UpdateHelper.isAddPackageData = false
        // 0x21 with type and pixel 0 is a model the writer accepts for type 7.
        tag.eink = 0x21
    }

    @Test
    fun writesWholeImageThenReportsItShown() {
        // 2 is the result for a fresh start; a resume below gives 0.
        assertEquals(2, utils.writeStartPackage(mfc, image.size, 0, 7, image))
        assertTrue(utils.writeDataPackage(mfc, record, image))
        // Four data packages for 200 bytes, reported as 2 to 5.
        assertEquals(listOf(2, 3, 4, 5), progress)
        assertTrue(utils.writeEndPackage(mfc))
        assertArrayEquals(image, tag.image)
        // The stub sets 0xF0 only when it received every byte and their CRC8 matched the start
        // package.
        assertEquals(0xF0, tag.xcode)
        assertTrue(list.containsAll(listOf("NFC连接成功", "写入数据包成功!!!", "写入结束包数据成功！ ")))
        // isAddPackageData is false, so no per-package dump is logged.
        assertFalse(list.any { it.startsWith("状态包数据") })
        // A new start on a tag already reporting 0xF0 returns 1.
        assertEquals(1, utils.writeStartPackage(mfc, image.size, 0, 7, image))
    }

    @Test
    fun resumesFromThePackageTheTagReports() {
        val leave = object : IPublishProgress<Int> {
            override fun showProgress(values: Array<Int>) {
                // Removes the tag at the first report, after one data package was taken.
                tag.present = false
            }
        }
        assertEquals(2, utils.writeStartPackage(mfc, image.size, 0, 7, image))
        assertFalse(utils.writeDataPackage(mfc, leave, image))
        // recv 1 means the stub took package 0 before the tag left.
        assertEquals(1, tag.recv)
        tag.present = true
        // 0 with "续传中...1": the writer resumes at package 1, as the status block reports.
        assertEquals(0, utils.writeStartPackage(mfc, image.size, 0, 7, image))
        assertTrue(list.contains("续传中...1"))
        assertTrue(utils.writeDataPackage(mfc, record, image))
        // Only packages 1 to 3 are sent, so the reports start at 3.
        assertEquals(listOf(3, 4, 5), progress)
        assertTrue(utils.writeEndPackage(mfc))
        assertArrayEquals(image, tag.image)
        assertEquals(0xF0, tag.xcode)
    }

    @Test
    fun writeNfcAIsTrueOnlyForAnAcceptedFrame() {
        // Connects directly, because the stub's transceive throws TagLostException when not
        // connected.
        mfc.connect()
        assertFalse(utils.writeNfcA(ByteArray(0), mfc))
        // Package 5 is refused, since the stub only takes the package its recv (0) names.
        assertFalse(utils.writeNfcA(Package.data.get(5, image, 0, 1), mfc))
        // A start with flag 0xFF makes the stub reset its image to size 0 and answer 0x0A.
        assertTrue(utils.writeNfcA(Package.start.get(1, 0, 0, 0, 0xFF.toByte(), 64), mfc))
        tag.present = false
        // With the tag gone, transceive throws and writeNfcA gives false.
        assertFalse(utils.writeNfcA(Package.end.get(), mfc))
    }

    @Test
    fun tagOfAnotherModelIsRefused() {
        tag.eink = 0x20
        // 0x20 with type and pixel 0 is refused with -3.
        assertEquals(-3, utils.writeStartPackage(mfc, image.size, 0, 7, image))
        tag.eink_type = 1
        tag.eink_pixel = 2
        // 0x20 with type 1 and pixel 2 is refused too, and xcode stays 0, so no start package
        // reached the tag.
        assertEquals(-3, utils.writeStartPackage(mfc, image.size, 0, 7, image))
        assertTrue(list.contains("型号不匹配!!!"))
        assertEquals(0, tag.xcode)
        tag.eink_pixel = 1
        // 0x20 with type 1 and pixel 1 is accepted for type 7.
        assertEquals(2, utils.writeStartPackage(mfc, image.size, 0, 7, image))
    }

    @Test
    fun noTagFailsStartAndEnd() {
        tag.present = false
        // -2 when no tag answers.
        assertEquals(-2, utils.writeStartPackage(mfc, image.size, 0, 7, image))
        assertFalse(utils.writeEndPackage(mfc))
    }

    @Test
    fun unreadableStatusStillSendsFreshStart() {
        tag.damaged = true
        // The CRC byte of the status block is off by one, so Status.set fails, yet a start with
        // flag 0xFF and oid 0xFFFF still reaches the tag.
        assertEquals(2, utils.writeStartPackage(mfc, image.size, 0, 7, image))
        assertEquals(0xFF, tag.xcode)
        assertEquals(0xFFFF, tag.oid)
    }

    @Test
    fun refusedStartPackageIsSentAgain() {
        tag.refuse = 1
        // The first 0x3A frame gets 0x00; the start is sent again and taken, and the result is
        // still 2.
        assertEquals(2, utils.writeStartPackage(mfc, image.size, 0, 7, image))
        assertTrue(list.contains("起始包发送失败!!!"))
        assertEquals(0xFF, tag.xcode)
    }

    @Test
    fun setPcklenChangesThePackageSize() {
        // 150-byte packages split 200 bytes into two, reported as 2 and 3.
        utils.setPcklen(150)
        UpdateHelper.isAddPackageData = true
        utils.writeStartPackage(mfc, image.size, 0, 7, image)
        assertTrue(utils.writeDataPackage(mfc, record, image))
        assertTrue(utils.writeEndPackage(mfc))
        assertEquals(listOf(2, 3), progress)
        assertArrayEquals(image, tag.image)
        // The dump of package 0 is "状态包数据=" then 02, 0000, 96 and 150 data bytes: 6 characters
        // plus 154 bytes in hex, 314 characters in all.
        assertTrue(list.any { it.startsWith("状态包数据=02000096000102") && it.length == 6 + 2 * 154 })
        // The end package is logged as its hex followed by a space.
        assertTrue(list.contains("结束包数据:=03 "))
    }

    @Test
    fun crc8AndStatusParse() {
        // 0xF4 is the standard check value of this CRC-8 over "123456789".
        assertEquals(0xF4.toByte(), CRC8.calcCrc8("123456789".toByteArray()))
        val reply = byteArrayOf(9, 9, 0x21, 1, 2, 0x12, 0x34, 0xFE.toByte(), 1, 2, 0, 0, 0, 0, 0, 0, 0, 0)
        // The block starts at index 2, so its CRC goes to 2+15=17.
        reply[17] = CRC8.calcCrc8(reply.copyOfRange(2, 17))
        val status = Package.Status()
        assertTrue(status.set(reply, 2))
        // Bytes 0x12 0x34 and 0x01 0x02 read as oid 0x1234 and recv 0x0102.
        assertEquals(listOf(0x21, 1, 2, 0x1234, 0x0102), listOf(status.eink, status.eink_type, status.eink_pixel, status.oid, status.recv))
        assertEquals(0xFE.toByte(), status.xcode)
        reply[2] = 0
        // Changing byte 2 breaks the CRC, so set returns false and keeps eink 0x21.
        assertFalse(status.set(reply, 2))
        assertEquals(0x21, status.eink)
    }
}
