/*
 * Drives MainActivity's login screen against ApiServer and checks where the session ends up: the
 * token and name in the scanprova preferences, and Api.token. Each test starts with no session.
 * Outcomes that depend on a server answer are awaited with until. Checks that fail before any
 * request, such as blank fields, are asserted right after the click.
 */
package br.ia.scanprovanativo

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class AuthTest : AppTestBase() {
    /**
     * A getter, so each read goes to the current test's application.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("scanprova", 0)

    /**
     * Logs in straight through Api to get a working token, then clears Api.token so the app still
     * starts with no session.
     */
    private fun liveToken() = Api.post("/auth/login", JSONObject().put("email", "ana@escola.edu.br").put("password", "ana123"))
        .getString("token").also { Api.token = null }

    @Test
    fun newAccountLogsInAndKeepsTheSession() {
        launch(); logIn()
        assertEquals("Olá, Ana Souza", text(R.id.tvOla))
        assertTrue(shown(R.id.header))
        assertEquals("Ana Souza", prefs.getString("nome", null))
        assertEquals(Api.token, prefs.getString("token", null))
    }

    @Test
    fun legacyAccountLogsInThroughConectar() {
        launch(); logIn("carlos@sigeduc.rn.gov.br", "sig456")
        assertEquals("Olá, Carlos Lima", text(R.id.tvOla))
    }

    @Test
    fun badLoginsStayOnTheLoginScreen() {
        launch()
        type(R.id.edUsuario, "ana@escola.edu.br"); type(R.id.edSenha, "errada")
        click(R.id.btnEntrar)
        until { toast() == "Usuário ou senha incorretos" }
        // A blank password is refused without a request: the toast is there right after the click,
        // with no wait.
        type(R.id.edSenha, "  ")
        click(R.id.btnEntrar)
        assertEquals("Preencha usuário e senha", toast())
        click(R.id.btnEntrarToken)
        assertEquals("Cole o token", toast())
        type(R.id.edToken, "nao-existe")
        click(R.id.btnEntrarToken)
        until { toast() == "Token inválido ou expirado" }
        assertTrue(shown(R.id.screenLogin))
        assertNull(prefs.getString("token", null))
    }

    @Test
    fun liveTokenLogsInWithANewSession() {
        val pasted = liveToken()
        launch()
        type(R.id.edToken, pasted)
        click(R.id.btnEntrarToken)
        until { shown(R.id.screenHome) }
        assertEquals("Olá, Ana Souza", text(R.id.tvOla))
        // A pasted token is swapped for a new session, so the stored token differs from it.
        assertNotEquals(pasted, prefs.getString("token", null))
    }

    @Test
    fun restartChecksTheStoredSession() {
        // commit rather than apply, so the values are written before launch reads them.
        prefs.edit().putString("token", liveToken()).putString("nome", "Ana Souza").commit()
        launch()
        until { shown(R.id.screenHome) }
        // On the second launch the stored token is one the server does not know, so the app must
        // drop it and fall back to login.
        prefs.edit().putString("token", "morto").commit()
        launch()
        until { prefs.getString("token", null) == null }
        assertTrue(shown(R.id.screenLogin))
    }

    @Test
    fun logoutRemovesTheSession() {
        launch(); logIn()
        click(R.id.btnSair)
        assertTrue(shown(R.id.screenLogin))
        assertNull(prefs.getString("token", null))
        assertNull(Api.token)
    }

    @Test
    fun typedCardIdLoadsTheCard() {
        launch(); logIn()
        click(R.id.cardEscanear)
        click(R.id.btnDigitarId)
        // The spaces around the ID are deliberate: the card still loads with them.
        typeInDialog(" C100 ")
        until { shown(R.id.screenDetect) }
        assertEquals("Matemática · Bruno Alves · 9º Ano A · 10 questões", text(R.id.cardInfoDetect))
        click(R.id.btnCancelarDetect)
        click(R.id.btnDigitarId)
        typeInDialog("X999")
        until { toast() == "Cartão não encontrado" }
        // After an unknown ID, the QR screen shows again.
        until { shown(R.id.screenQr) }
    }

    @Test
    fun historyShowsEmptyListAndErrors() {
        launch(); logIn()
        click(R.id.cardHistorico)
        val list = view<LinearLayout>(R.id.histContainer)
        until { (list.getChildAt(0) as TextView).text == "Nenhuma correção ainda." }
        // With the server stopped, the refresh must fail, leaving one line drawn in #EF4444 and no
        // old entries.
        server.stop()
        click(R.id.btnHistAtualizar)
        until { (list.getChildAt(0) as TextView).currentTextColor == Color.parseColor("#EF4444") }
        assertEquals(1, list.childCount)
    }
}
