/*
 * Finds the answer sheet in a bitmap by using ML Kit barcode corner points when it can, then hands
 * the raw pixels, numQ and those corners to Omr.detect.
 */
package br.ia.scanprovanativo

import android.graphics.Bitmap
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage

fun MainActivity.detectarProva(bmp: Bitmap, w: Int, h: Int): Omr.Result {
    var corners: List<Omr.Pt>? = null
    try {
        // Tasks.await blocks this thread, and any scan failure is ignored so that detection goes
        // on without corners.
        val barcodes = Tasks.await(barcode.process(InputImage.fromBitmap(bmp, 0)))
        barcodes.firstOrNull { it.cornerPoints != null }?.cornerPoints?.let { cp ->
            corners = cp.map { Omr.Pt(it.x.toDouble(), it.y.toDouble()) }
        }
    } catch (_: Exception) {}
    val px = IntArray(w * h)
    bmp.getPixels(px, 0, w, 0, 0, w, h)
    // Corners are passed only when exactly four were found; otherwise null is passed.
    return Omr.detect(px, w, h, numQ, corners?.takeIf { it.size == 4 })
}
