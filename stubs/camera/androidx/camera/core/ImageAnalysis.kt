/*
 * Stand-in for androidx.camera.core's image analysis (CameraX, not served here; the camera is a
 * device). While bound, the analyzer gets frames on its executor, the next once the last is closed,
 * until unbindAll; each frame is the picture in the image file that the setting
 * scanprova.camera.frame names at bind time (no setting, no frames), about 30 a second.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException

class ImageAnalysis private constructor() : UseCase() {
    private var executor: Executor? = null
    private var analyzer: Analyzer? = null
    @Volatile private var bound = false

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.executor = executor; this.analyzer = analyzer
    }

    internal fun bind() {
        val file = System.getProperty(FRAME_SETTING) ?: return
        bound = true; nextFrame(file)
    }

    internal fun unbind() { bound = false }

    private fun nextFrame(file: String) {
        val ex = executor ?: return
        val an = analyzer ?: return
        try {
            ex.execute {
                Thread.sleep(FRAME_MS)
                if (!bound) return@execute
                // A picture that can't be read yet gives no frame; the camera keeps trying.
                val bmp = BitmapFactory.decodeFile(file)
                if (bmp == null) nextFrame(file) else an.analyze(ImageProxy(bmp) { nextFrame(file) })
            }
        } catch (_: RejectedExecutionException) {}
    }

    fun interface Analyzer { fun analyze(image: ImageProxy) }

    class Builder {
        fun setBackpressureStrategy(strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val FRAME_SETTING = "scanprova.camera.frame"
        private const val FRAME_MS = 33L
    }
}

class ImageInfo internal constructor(val rotationDegrees: Int)

/** One frame: its picture as a Bitmap, and as the YUV_420_888 Image that the camera gives. */
class ImageProxy internal constructor(private val bitmap: Bitmap, private val onClose: () -> Unit) {
    private var closed = false
    val imageInfo = ImageInfo(0)
    val image: Image? by lazy { YuvImage(bitmap) }

    fun toBitmap(): Bitmap = bitmap

    fun close() {
        if (closed) return
        closed = true; onClose()
    }
}

private class YuvImage(bmp: Bitmap) : Image() {
    private val w = bmp.width
    private val h = bmp.height
    private val stamp = System.nanoTime()
    private val planes: Array<Plane> = run {
        val px = IntArray(w * h)
        bmp.getPixels(px, 0, w, 0, 0, w, h)
        val luma = ByteArray(w * h) { i ->
            val p = px[i]
            ((77 * ((p shr 16) and 255) + 150 * ((p shr 8) and 255) + 29 * (p and 255)) shr 8).toByte()
        }
        // Grey pictures: both chroma planes sit at the neutral 128.
        val cw = (w + 1) / 2
        val chroma = ByteArray(cw * ((h + 1) / 2)) { 128.toByte() }
        arrayOf(YuvPlane(luma, w), YuvPlane(chroma, cw), YuvPlane(chroma.copyOf(), cw))
    }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = stamp
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes() = planes
    override fun close() {}
}

private class YuvPlane(private val data: ByteArray, private val stride: Int) : Image.Plane() {
    override fun getRowStride() = stride
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
}
