/*
 * Stand-in for androidx.camera.core (CameraX, not served by the registries here; the camera is a
 * device): the members MainActivity calls to bind a camera, focus it and switch its torch.
 */
package androidx.camera.core

import java.util.concurrent.TimeUnit

/** The camera that bindToLifecycle hands back while use cases are bound. */
class Camera internal constructor() {
    val cameraControl = CameraControl()
}

/** The device's torch and focus: nothing here to switch or move. */
class CameraControl internal constructor() {
    fun enableTorch(on: Boolean) {}
    fun startFocusAndMetering(action: FocusMeteringAction) {}
}

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** A point of the preview, in 0..1 of its width and height. */
class MeteringPoint internal constructor(x: Float, y: Float)

class MeteringPointFactory internal constructor() {
    fun createPoint(x: Float, y: Float) = MeteringPoint(x, y)
}

class FocusMeteringAction private constructor() {
    class Builder(point: MeteringPoint, flags: Int) {
        fun setAutoCancelDuration(duration: Long, unit: TimeUnit) = this
        fun build() = FocusMeteringAction()
    }

    companion object {
        const val FLAG_AF = 1
        const val FLAG_AE = 2
    }
}

abstract class UseCase

/** The picture goes to no screen here: the surface provider is taken and left unused. */
class Preview private constructor() : UseCase() {
    fun setSurfaceProvider(provider: SurfaceProvider?) {}

    fun interface SurfaceProvider { fun onSurfaceRequested() }

    class Builder {
        fun build() = Preview()
    }
}
