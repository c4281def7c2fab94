/*
 * Runs the start, data and end writes once against a ShadowNfcA tag and prints each result, every
 * progress value, the collected messages and whether the tag ended up with the file's bytes. The
 * data and end packages are sent only when the start result is 2 or 0, the results the tests show
 * for a fresh start and a resume.
 */
package com.brinelor.marksdk

import com.brinelor.marksdk.Utils.WriteNFCDataUtils
import com.brinelor.marksdk.stubs.ShadowNfcA
import com.brinelor.marksdk.task.asynctask.IPublishProgress

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow

import java.io.File

/**
 * Example, not a test: writes a file's bytes to the stand-in price tag (type 7) and prints what happened.
 * mvn -q test -Dtest=WriteImageExample -Dimage=<file> [-Dtype=<price-tag type>]
 */
@RunWith(RobolectricTestRunner::class)
class WriteImageExample {

    @Test
    fun run() {
        // The whole file is read into memory, and its length is passed as the size.
        val image = File(System.getProperty("image")).readBytes()
        val type = System.getProperty("type", "7").toInt()
        val mfc = ShadowNfcA.newInstance()
        val tag = Shadow.extract<ShadowNfcA>(mfc)
        // 0x21 with type and pixel left at 0 is a model the tests accept for type 7.
        tag.eink = 0x21

        val utils = WriteNFCDataUtils()
        val start = utils.writeStartPackage(mfc, image.size, 0, type, image)
        println("writeStartPackage: " + start)
        if (start == 2 || start == 0) {
            val progress = object : IPublishProgress<Int> {
                override fun showProgress(values: Array<Int>) {
                    println("progress: " + values[0])
                }
            }
            println("writeDataPackage: " + utils.writeDataPackage(mfc, progress, image))
            println("writeEndPackage: " + utils.writeEndPackage(mfc))
        }
        UpdateHelper.dataThreadDispatch!!.listData.forEach { println("  " + it) }
        // The stub sets xcode 0xF0 only after its end-package check of length and CRC8 passes.
        println("tag xcode: " + String.format("0x%02X", tag.xcode) + ", holds the image: " + tag.image.contentEquals(image))
    }
}
