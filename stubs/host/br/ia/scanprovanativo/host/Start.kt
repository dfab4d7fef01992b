/*
 * Stand-in for the phone that hosts the app (the Android host here is Robolectric): starts the API
 * stand-in on this machine (port: setting scanprova.server.port, 8080 by default), points the app's
 * setting scanprova.api at it, launches MainActivity, the launcher, and prints the screen it opens on.
 */
package br.ia.scanprovanativo.host

import android.os.Looper
import android.view.View
import br.ia.scanprovanativo.MainActivity
import br.ia.scanprovanativo.R
import br.ia.scanprovanativo.server.ApiServer
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

fun main() {
    val server = ApiServer(port = System.getProperty("scanprova.server.port", "8080").toInt()).start()
    System.setProperty("scanprova.api", "http://localhost:${server.port}")
    println("API stand-in at http://localhost:${server.port}")
    val run = JUnitCore.runClasses(Phone::class.java)
    run.failures.forEach { println(it.trace) }
    server.stop()
    exitProcess(if (run.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test
    fun launch() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screens = listOf(R.id.screenLogin, R.id.screenHome, R.id.screenQr, R.id.screenDetect,
            R.id.screenConfirm, R.id.screenResult, R.id.screenHistory)
        val shown = screens.first { activity.findViewById<View>(it).visibility == View.VISIBLE }
        println("MainActivity opened on ${activity.resources.getResourceEntryName(shown)}")
    }
}
