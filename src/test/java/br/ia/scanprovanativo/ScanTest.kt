/*
 * Runs whole scans: a card drawn by CardPicture is written to the file that the camera frame
 * setting names, so each frame the analyzer gets is that picture. The path goes from the home card
 * to the QR screen, and then to the detect screen once a card ID is known. The ID comes either
 * from a QR in the frame or from the typed-ID dialog. The detect screen leads to the confirm
 * screen with the read answers, and confirming leads to the result screen.
 */
package br.ia.scanprovanativo

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.camera.core.ImageAnalysis
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest : AppTestBase() {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var frame: File
    /**
     * Ten questions, the length of the cards C100 and C101 that these scans load.
     */
    private val card = CardPicture(10)

    @Before
    fun camera() {
        frame = File(tmp.root, "frame.png")
        // Must be set before any camera binds, since the image analysis reads the setting only at
        // bind time.
        System.setProperty(ImageAnalysis.FRAME_SETTING, frame.path)
    }

    /**
     * Picks a row of the latest dialog's list, as a tap would.
     */
    private fun pick(index: Int) = dialog().listView.let { it.performItemClick(it.getChildAt(index), index, 0) }

    /** Scans the blank card C101 by its typed id and captures it by hand, up to the review screen. */
    private fun captureBlankCard() {
        click(R.id.cardEscanear)
        click(R.id.btnDigitarId)
        typeInDialog("C101")
        captureByHand()
    }

    /** Once the camera delivers frames, captures by hand, up to the review screen. */
    private fun captureByHand() {
        // A capture before any frame arrives only asks to wait, so this waits for the status text
        // that starts with Aguardando foco.
        until { text(R.id.statusDetect).startsWith("Aguardando foco") }
        click(R.id.btnCapturar)
        // Reading the captured frame may take longer than the default 10 s.
        until(20) { shown(R.id.screenConfirm) }
    }

    @Test
    fun qrToGradeAndHistory() {
        launch(); logIn()
        // The QR carries C101, so no ID is typed; question 3 is left blank.
        CardPicture.show(card.draw(mapOf(0 to listOf(0), 1 to listOf(1), 2 to listOf(2), 4 to listOf(4)), qr = "C101"), frame)
        click(R.id.cardEscanear)
        until { shown(R.id.screenDetect) }
        assertTrue(text(R.id.cardInfoDetect).contains("Exame em branco"))
        // Nothing is pressed here: the confirm screen comes on its own once the frames are read.
        until(30) { shown(R.id.screenConfirm) }
        assertEquals(listOf("A", "B", "C", null, "E", null, null, null, null, null), activity.respostas)
        // Child 4 of the row for question 3 sets its answer to D, filling the one gap among the
        // first five.
        val row3 = view<LinearLayout>(R.id.answersContainer).getChildAt(3) as LinearLayout
        (row3.getChildAt(4) as Button).performClick()
        assertEquals("D", activity.respostas[3])

        click(R.id.btnVincularAluno)
        until { ShadowDialog.getLatestDialog() != null }
        // Item 1 is a class without students, so nothing is linked and a toast says so.
        pick(1)
        until { toast() == "Turma sem alunos" }
        click(R.id.btnVincularAluno)
        val classes = dialog()
        pick(0)
        // Choosing a class opens the student list as a new dialog; this waits until it replaces
        // the class list.
        until { dialog() !== classes }
        pick(1)
        assertEquals("✓ Carla Dias (9º Ano A)", text(R.id.tvVincStatus))

        click(R.id.btnConfirmar)
        until { shown(R.id.screenResult) }
        assertEquals("Carla Dias", text(R.id.resultAluno))
        // Five answers given and five right out of ten give 5.0, shown in #10B981, with 10.0 the
        // maximum.
        assertEquals("5.0", text(R.id.resultNota))
        assertEquals(Color.parseColor("#10B981"), view<TextView>(R.id.resultNota).currentTextColor)
        assertEquals("5 de 10 questões\nNota máxima: 10.0", text(R.id.resultInfo))

        click(R.id.btnProximo)
        assertTrue(shown(R.id.screenQr))
        click(R.id.btnQrHome)
        click(R.id.cardHistorico)
        val hist = view<LinearLayout>(R.id.histContainer)
        // The first history row becomes a LinearLayout once entries load; the name is the first
        // child of its second child.
        until { hist.getChildAt(0) is LinearLayout }
        val first = (hist.getChildAt(0) as LinearLayout).getChildAt(1) as LinearLayout
        assertEquals("Carla Dias", (first.getChildAt(0) as TextView).text.toString())
    }

    @Test
    fun manualCaptureOfABlankCardIsNotSaved() {
        launch(); logIn()
        // This frame has no QR, so the ID must be typed; two answers are marked.
        CardPicture.show(card.draw(mapOf(0 to listOf(0), 1 to listOf(4)), gridOnly = true), frame)
        captureBlankCard()
        // Scanning again goes back to the detect screen for a second manual capture.
        click(R.id.btnReScan)
        assertTrue(shown(R.id.screenDetect))
        captureByHand()
        click(R.id.btnConfirmar)
        until { shown(R.id.screenResult) }
        assertEquals("Cartão avulso (sem aluno)", text(R.id.resultAluno))
        // The grade 1.0 is shown in #EF4444, and with no student linked the text says it was not
        // saved.
        assertEquals("1.0", text(R.id.resultNota))
        assertEquals(Color.parseColor("#EF4444"), view<TextView>(R.id.resultNota).currentTextColor)
        assertTrue(text(R.id.resultInfo).contains("NÃO foi salva"))
    }

    @Test
    fun linkDialogListsTheClassesOfWhoeverIsLoggedIn() {
        launch()
        // The frame is written before login, so it is there from the first bind.
        CardPicture.show(card.draw(mapOf(0 to listOf(0)), gridOnly = true), frame)
        fun classesOfABlankCard(): List<String> {
            captureBlankCard()
            val idDialog = dialog()
            click(R.id.btnVincularAluno)
            // The link dialog replaces the ID dialog as the latest; its items are the class names.
            until { ShadowDialog.getLatestDialog() !== idDialog }
            val items = dialog().listView.adapter
            return List(items.count) { items.getItem(it).toString() }.also { dialog().dismiss() }
        }
        logIn()
        assertEquals(listOf("9º Ano A", "9º Ano B"), classesOfABlankCard())
        // After logging in with another account, the dialog must list only that account's classes,
        // so nothing from the first session carries over.
        click(R.id.btnSair)
        logIn("carlos@sigeduc.rn.gov.br", "sig456")
        assertEquals(listOf("1º Ano"), classesOfABlankCard())
    }

    @Test
    fun torchAndCaptureWaitForTheCamera() {
        launch(); logIn()
        click(R.id.cardEscanear)
        // Before the camera is bound, the torch only answers with a wait toast. After the looper
        // runs, taps turn it on and off, and the detect screen's torch button shows the same
        // state.
        click(R.id.btnTorchQr)
        assertEquals("Câmera iniciando…", toast())
        shadowOf(Looper.getMainLooper()).idle()
        click(R.id.btnTorchQr)
        assertEquals("🔦 ON", text(R.id.btnTorchDetect))
        click(R.id.btnTorchQr)
        assertEquals("🔦", text(R.id.btnTorchQr))

        click(R.id.btnDigitarId)
        typeInDialog("C100")
        until { shown(R.id.screenDetect) }
        // No frame file exists yet, so no frame has arrived and capture only asks to wait.
        click(R.id.btnCapturar)
        assertEquals("Aguarde a câmera…", toast())
        // A plain white frame, with no corner markers to find.
        CardPicture.show(Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }, frame)
        val start = System.nanoTime()
        // Half a second lets frames of this picture reach the analyzer before capture.
        until { System.nanoTime() - start > 500_000_000 }
        click(R.id.btnCapturar)
        // Capturing a frame without markers fails with a toast and stays on the detect screen.
        until { toast() == "Não consegui enquadrar — mostre os 4 quadrados pretos" }
        assertTrue(shown(R.id.screenDetect))
        click(R.id.btnCancelarDetect)
        assertTrue(shown(R.id.screenQr))
    }
}
