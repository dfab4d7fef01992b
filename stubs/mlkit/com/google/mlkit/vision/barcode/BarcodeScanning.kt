/*
 * Stand-in for ML Kit barcode scanning (served, but it needs the phone's native code): the scanner
 * finds a QR code in an InputImage's pixels with ZXing and gives its text and its four outer
 * corners, clockwise from top-left.
 */
package com.google.mlkit.vision.barcode

import android.app.ActivityThread
import android.graphics.Point
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.internal.VisionCommonRegistrar
import com.google.zxing.BinaryBitmap
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.decoder.Decoder
import com.google.zxing.qrcode.detector.Detector
import java.util.concurrent.Executors

class Barcode internal constructor(val rawValue: String?, val cornerPoints: Array<Point>?)

class BarcodeScanner internal constructor() {
    private val worker = Executors.newSingleThreadExecutor()

    /** The barcodes found in the image: the QR code in view, or none. */
    fun process(image: InputImage): Task<List<Barcode>> = Tasks.call(worker) { scan(luminance(image)) }

    fun close() = worker.shutdown()

    private fun luminance(image: InputImage): LuminanceSource {
        val bmp = image.bitmapInternal
        if (bmp != null) {
            val px = IntArray(bmp.width * bmp.height)
            bmp.getPixels(px, 0, bmp.width, 0, 0, bmp.width, bmp.height)
            return RGBLuminanceSource(bmp.width, bmp.height, px)
        }
        // A camera frame (YUV_420_888): its first plane is the luminance.
        val y = image.mediaImage!!.planes[0]
        val data = ByteArray(y.buffer.remaining()).also { y.buffer.duplicate().get(it) }
        return PlanarYUVLuminanceSource(data, y.rowStride, data.size / y.rowStride, 0, 0, image.width, image.height, false)
    }

    private fun scan(source: LuminanceSource): List<Barcode> = try {
        val found = Detector(BinaryBitmap(HybridBinarizer(source)).blackMatrix).detect()
        val text = Decoder().decode(found.bits).text
        // The detector gives the finder patterns' centres (bottom-left, top-left, top-right),
        // 3.5 modules in from the symbol's corners.
        val (bl, tl, tr) = found.points
        val n = found.bits.width
        val ux = (tr.x - tl.x) / (n - 7); val uy = (tr.y - tl.y) / (n - 7)
        val vx = (bl.x - tl.x) / (n - 7); val vy = (bl.y - tl.y) / (n - 7)
        fun corner(a: Double, b: Double) = Point(
            Math.round(tl.x + (a - 3.5) * ux + (b - 3.5) * vx).toInt(),
            Math.round(tl.y + (a - 3.5) * uy + (b - 3.5) * vy).toInt())
        listOf(Barcode(text, arrayOf(corner(0.0, 0.0), corner(n + 0.0, 0.0), corner(n + 0.0, n + 0.0), corner(0.0, n + 0.0))))
    } catch (_: ReaderException) {
        emptyList()
    }
}

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner {
        // ML Kit's init provider runs from the merged manifest on a phone; here it starts on demand.
        try {
            MlKitContext.getInstance()
        } catch (_: IllegalStateException) {
            MlKitContext.initialize(ActivityThread.currentApplication(),
                listOf(CommonComponentRegistrar(), VisionCommonRegistrar()))
        }
        return BarcodeScanner()
    }
}
