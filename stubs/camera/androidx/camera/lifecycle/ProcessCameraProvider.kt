/*
 * Stand-in for androidx.camera.lifecycle (CameraX, not served here; the camera is a device): one
 * back camera that binds a preview and an image analysis, which then gets frames (see ImageAnalysis).
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class ProcessCameraProvider private constructor() {
    private val analyses = mutableListOf<ImageAnalysis>()

    @Synchronized
    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        useCases.filterIsInstance<ImageAnalysis>().forEach { analyses += it; it.bind() }
        return Camera()
    }

    @Synchronized
    fun unbindAll() {
        analyses.forEach { it.unbind() }
        analyses.clear()
    }

    /** The provider is ready at once: listeners run on their executor straight away. */
    private class Ready(private val value: ProcessCameraProvider) : ListenableFuture<ProcessCameraProvider> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean) = false
        override fun isCancelled() = false
        override fun isDone() = true
        override fun get() = value
        override fun get(timeout: Long, unit: TimeUnit) = value
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Ready(instance)
    }
}
