package br.ia.scanprovanativo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File

/**
 * A printed answer card drawn as Omr lays it out (PDF units, [scale] pixels a unit): four 12-unit
 * corner markers, one row of five bubbles per question, the QR of the card's ID left of the grid.
 */
class CardPicture(private val numQ: Int, private val scale: Float = 2f) {
    private val rows = if (numQ <= 15) numQ else (numQ + 1) / 2
    private val right = (if (numQ <= 15) 142f else 306f) + 238f
    private val bottom = rows * 19f + 230f
    private val ink = Paint().apply { color = Color.BLACK; isAntiAlias = true }
    private val ring = Paint(ink).apply { style = Paint.Style.STROKE; strokeWidth = scale }

    /** answers: question to the index of its filled bubble(s); markers: TL, TR, BL, BR to draw. */
    fun draw(answers: Map<Int, List<Int>>, qr: String? = null, markers: Set<Int> = setOf(0, 1, 2, 3),
             gridOnly: Boolean = false): Bitmap {
        val (x0, y0) = if (gridOnly) 180f to 178f else 0f to 0f
        val bmp = Bitmap.createBitmap(((right + if (gridOnly) 10 else 30) - x0).px(), ((bottom + 22) - y0 + 10).px(), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        c.translate(-x0 * scale, -y0 * scale)
        val corners = listOf(190f to 188f, right - 12 to 188f, 190f to bottom, right - 12 to bottom)
        for (m in markers) corners[m].let { (x, y) -> c.drawRect(x * scale, y * scale, (x + 12) * scale, (y + 12) * scale, ink) }
        for (q in 0 until numQ) for (i in 0 until 5) {
            val cx = (254f + (q / rows) * 164 + i * 22) * scale
            val cy = (222f + (q % rows) * 19) * scale
            c.drawCircle(cx, cy, 6 * scale, if (i in answers[q].orEmpty()) ink else ring)
        }
        if (qr != null) {
            val bits = QRCodeWriter().encode(qr, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.MARGIN to 0))
            val m = 116f * scale / bits.width
            val module = Paint(ink).apply { isAntiAlias = false }
            for (y in 0 until bits.height) for (x in 0 until bits.width) if (bits[x, y])
                c.drawRect(46 * scale + x * m, 188 * scale + y * m, 46 * scale + (x + 1) * m, 188 * scale + (y + 1) * m, module)
        }
        return bmp
    }

    private fun Float.px() = (this * scale).toInt()

    companion object {
        fun pixels(bmp: Bitmap) = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }

        /** Writes the picture where the camera stand-in reads its frames, in one step. */
        fun show(bmp: Bitmap, file: File) {
            val tmp = File(file.path + ".tmp")
            tmp.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            check(tmp.renameTo(file))
        }
    }
}
