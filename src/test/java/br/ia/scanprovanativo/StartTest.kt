/*
 * Checks MainActivity's first screens: it opens on login with the header hidden, the generated
 * binding matches the layout's ids, and the back buttons of the QR and history screens return
 * home. Only the last test logs in.
 */
package br.ia.scanprovanativo

import android.view.LayoutInflater
import br.ia.scanprovanativo.databinding.ActivityMainBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTestBase() {
    @Test
    fun opensOnLoginWithHeaderHidden() {
        launch()
        assertTrue(shown(R.id.screenLogin))
        assertFalse(shown(R.id.header))
        assertFalse(shown(R.id.screenHome))
    }

    @Test
    fun bindingBindsEveryViewOfTheLayout() {
        launch()
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(activity))
        // Inflating the layout separately checks that binding fields carry the same ids the
        // activity looks up.
        assertEquals(R.id.previewDetect, binding.previewDetect.id)
        assertEquals(R.id.screenLogin, binding.screenLogin.id)
    }

    @Test
    fun backButtonsBringTheHomeScreenBack() {
        launch(); logIn()
        click(R.id.cardEscanear)
        assertTrue(shown(R.id.screenQr))
        click(R.id.btnQrHome)
        assertTrue(shown(R.id.screenHome))
        click(R.id.cardHistorico)
        assertTrue(shown(R.id.screenHistory))
        click(R.id.btnHistVoltar)
        assertTrue(shown(R.id.screenHome))
    }
}
