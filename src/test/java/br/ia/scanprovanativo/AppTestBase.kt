/*
 * Each test gets a fresh ApiServer, and Api is pointed at it through the scanprova.api setting
 * with no session token. The camera permission is granted up front. launch must run before the
 * view helpers, since they all look up views on the activity it stores. Results that arrive later
 * appear only once the main looper runs, so tests wait with until instead of asserting right after
 * a click. After each test the frame setting is cleared and the server stopped.
 */
package br.ia.scanprovanativo

import android.Manifest
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.camera.core.ImageAnalysis
import br.ia.scanprovanativo.server.ApiServer
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The API stand-in on a free loopback port, and MainActivity run from its start against it. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    lateinit var server: ApiServer
    lateinit var activity: MainActivity

    @Before
    fun serverUp() {
        server = ApiServer().start()
        System.setProperty("scanprova.api", "http://localhost:${server.port}")
        // Api is a process-wide object, so a token left by an earlier test would otherwise go with
        // this test's first requests.
        Api.token = null
        shadowOf(RuntimeEnvironment.getApplication() as Application).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun serverDown() {
        // With the setting cleared, image analyses bound in later tests get no frames unless those
        // tests set it again.
        System.clearProperty(ImageAnalysis.FRAME_SETTING)
        server.stop()
    }

    fun launch(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return activity
    }

    fun <T : View> view(id: Int): T = activity.findViewById(id)
    fun click(id: Int) { view<View>(id).performClick() }
    fun text(id: Int) = view<TextView>(id).text.toString()
    fun shown(id: Int) = view<View>(id).visibility == View.VISIBLE
    fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Types into the open dialog's text field and presses its OK. */
    fun typeInDialog(text: String) {
        // Depth-first search of the dialog's views for the first EditText; if there is none, the
        // !! below throws.
        fun field(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { field(g.getChildAt(it)) } }
        field(dialog().window!!.decorView)!!.setText(text)
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** Runs the main looper, as the phone would, until the condition holds. */
    fun until(seconds: Long = 10, condition: () -> Boolean) {
        // The deadline is in nanoseconds: the default of 10 gives now plus 10_000_000_000.
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "condition not reached in $seconds s" }
            // Advances the looper's clock 50 ms so that posted and delayed main-thread work runs;
            // the short sleep gives other threads time to post.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    fun logIn(email: String = "ana@escola.edu.br", password: String = "ana123") {
        type(R.id.edUsuario, email); type(R.id.edSenha, password)
        click(R.id.btnEntrar)
        // Returns only once the home screen shows, so callers can go straight to home-screen
        // actions.
        until { shown(R.id.screenHome) }
    }
}
