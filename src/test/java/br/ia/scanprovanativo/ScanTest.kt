package br.ia.scanprovanativo

import android.graphics.Color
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
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest : AppTestBase() {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var frame: File
    private val card = CardPicture(10)

    @Before
    fun camera() {
        frame = File(tmp.root, "frame.png")
        System.setProperty(ImageAnalysis.FRAME_SETTING, frame.path)
    }

    private fun text(id: Int) = view<TextView>(id).text.toString()
    private fun pick(index: Int) = dialog().listView.let { it.performItemClick(it.getChildAt(index), index, 0) }

    @Test
    fun qrToGradeAndHistory() {
        launch(); logIn()
        CardPicture.show(card.draw(emptyMap(), qr = "C101"), frame)
        click(R.id.cardEscanear)
        until { shown(R.id.screenDetect) }
        CardPicture.show(card.draw(mapOf(0 to listOf(0), 1 to listOf(1), 2 to listOf(2), 4 to listOf(4)), gridOnly = true), frame)
        assertTrue(text(R.id.cardInfoDetect).contains("Exame em branco"))
        until(30) { shown(R.id.screenConfirm) }
        assertEquals(listOf("A", "B", "C", null, "E", null, null, null, null, null), activity.respostas)
        val row3 = view<LinearLayout>(R.id.answersContainer).getChildAt(3) as LinearLayout
        (row3.getChildAt(4) as Button).performClick()
        assertEquals("D", activity.respostas[3])

        click(R.id.btnVincularAluno)
        until { ShadowDialog.getLatestDialog() != null }
        pick(1)
        until { toast() == "Turma sem alunos" }
        click(R.id.btnVincularAluno)
        val classes = dialog()
        pick(0)
        until { dialog() !== classes }
        pick(1)
        assertEquals("✓ Carla Dias (9º Ano A)", text(R.id.tvVincStatus))

        click(R.id.btnConfirmar)
        until { shown(R.id.screenResult) }
        assertEquals("Carla Dias", text(R.id.resultAluno))
        assertEquals("5.0", text(R.id.resultNota))
        assertEquals(Color.parseColor("#10B981"), view<TextView>(R.id.resultNota).currentTextColor)
        assertEquals("5 de 10 questões\nNota máxima: 10.0", text(R.id.resultInfo))

        click(R.id.btnProximo)
        assertTrue(shown(R.id.screenQr))
        click(R.id.btnQrHome)
        click(R.id.cardHistorico)
        val hist = view<LinearLayout>(R.id.histContainer)
        until { hist.getChildAt(0) is LinearLayout }
        val first = (hist.getChildAt(0) as LinearLayout).getChildAt(1) as LinearLayout
        assertEquals("Carla Dias", (first.getChildAt(0) as TextView).text.toString())
    }
}
