/*
 * Stand-in for androidx.camera.view.PreviewView (CameraX, not served here): the view that the
 * layout inflates for the camera picture, with the surface provider and metering points it hands out.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import androidx.camera.core.MeteringPointFactory
import androidx.camera.core.Preview

class PreviewView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    val surfaceProvider = Preview.SurfaceProvider {}
    val meteringPointFactory = MeteringPointFactory()

    init { setBackgroundColor(Color.BLACK) }
}
