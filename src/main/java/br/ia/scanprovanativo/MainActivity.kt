/*
 * Runs an answer-card grading flow on one activity: it logs in or restores a session, reads a
 * card's QR code or a typed ID to fetch its exam, and aims the back camera at the answer grid.
 * Once local corner detection holds steady, it captures several frames and votes each question's
 * answer. The teacher reviews and edits the answers, can link a student when the card has none,
 * and submits them; the server returns the grade, and a history screen lists past corrections.
 * Screens are sibling views toggled by show(), camera work always goes through ensureCamera then
 * startCamera, and stopCamera unbinds before network steps and screen changes. Scan state set in
 * loadCartao (cartao, numQ, respostas, the link fields) is read later by capture, review and
 * submit, so a card must be loaded first.
 */
package br.ia.scanprovanativo

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.FocusMeteringAction
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Holds "token" and "nome": salvarSessao writes them, logout removes them and boot reads them
     * to skip the login screen.
     */
    private val prefs by lazy { getSharedPreferences("scanprova", MODE_PRIVATE) }
    private lateinit var header: View
    private lateinit var tvOla: TextView
    /**
     * Order matters: linhaResposta builds one button per entry, in this order, plus a trailing
     * blank choice, and compares button text with respostas.
     */
    private val ALT = listOf("A", "B", "C", "D", "E")

    // câmera
    private val camExecutor = Executors.newSingleThreadExecutor()
    /**
     * Assigned when the provider future resolves in startCamera and kept so stopCamera can unbind
     * everything later.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Non-null only while use cases are bound; toggleTorch, the tap-to-focus handler and
     * enableContinuousAF treat null as "camera not ready".
     */
    private var camera: Camera? = null
    /**
     * Reset to false on every bind and unbind, and mirrored on both torch buttons by
     * updateTorchBtns.
     */
    private var torchOn = false
    /**
     * One ML Kit barcode client reused for every QR frame and closed in onDestroy.
     */
    val barcode = BarcodeScanning.getClient()

    // estado do scan
    private var cartao: JSONObject? = null
    /**
     * Taken from prova.num_questoes; it sizes respostas, the review rows, the guide frame's aspect
     * ratio and the detectarProva reading.
     */
    var numQ = 0
    /**
     * One slot per question, with null meaning no answer; enviarCorrecao sends null slots as "-".
     */
    var respostas = mutableListOf<String?>()
    /**
     * Written on the analyzer thread for every frame and read in capturar's loop, so each capture
     * attempt uses the newest upright frame.
     */
    private var lastDetectBitmap: Bitmap? = null
    /**
     * Set before hopping to the UI thread, so later analysis results that also decode the QR do
     * not call loadCartao a second time.
     */
    private var qrJaTratado = false
    /**
     * Holds the camera start action while the permission prompt is open;
     * onRequestPermissionsResult runs it or drops it.
     */
    private var pendingCamera: (() -> Unit)? = null

    // auto-captura (visão computacional — detecção local de grade)
    private var detectStable = 0
    /**
     * Detection runs on every second frame, so reaching 6 stable readings needs at least 12 frames
     * with the grid in view after the focus wait.
     */
    private val STABLE_ALVO = 6        // leituras estáveis antes de capturar sozinho
    /**
     * Epoch millis: startCamera sets now + 2500 and a tap sets now + 1500; detections before this
     * time reset detectStable instead of counting.
     */
    private var cameraReadyTime = 0L   // após a câmera pedir foco, ignora enquanto focaliza
    /**
     * Counts analyzed frames so corner detection runs only when the counter is even.
     */
    private var frameTick = 0
    private var autoFired = false      // dispara a leitura multi-quadro só uma vez por tentativa

    // leitura multi-quadro
    private val QUADROS_ALVO = 5      // quadros bons a juntar
    /**
     * Fewer good frames than this after the loop sends the user back to detection instead of the
     * review screen.
     */
    private val QUADROS_MIN = 3
    /**
     * Upper bound on loop passes in capturar; each pass waits 60 ms plus the time detectarProva
     * takes.
     */
    private val MAX_QUADROS = 14
    private val CONCORDANCIA = 0.6

    // vínculo do aluno (cartão sem aluno pré-atribuído)
    private var semAlunoAtual = false
    /**
     * The three link fields are set together when a student is picked and cleared together in
     * loadCartao; only the id is sent to the server.
     */
    var alunoVinculadoId: String? = null
    private var alunoVinculadoNome: String? = null
    private var alunoVinculadoTurmaNome: String? = null
    /**
     * List of (id, name) pairs, filled on the first open of the link dialog and reused by later
     * opens until logout.
     */
    private var turmasCache: List<Pair<String, String>>? = null

    /**
     * Every screen toggled by show(); a screen missing from this list would never be hidden.
     */
    private val screens = listOf(R.id.screenLogin, R.id.screenHome, R.id.screenQr,
        R.id.screenDetect, R.id.screenConfirm, R.id.screenResult, R.id.screenHistory)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Must run before boot, because boot writes the greeting into tvOla.
        header = findViewById(R.id.header); tvOla = findViewById(R.id.tvOla)

        bind(R.id.btnEntrar) { login(text(R.id.edUsuario), text(R.id.edSenha)) }
        // A blank pasted token is rejected locally with no request.
        bind(R.id.btnEntrarToken) { val t = text(R.id.edToken); if (t.isBlank()) toast("Cole o token") else loginToken(t) }
        bind(R.id.btnSair) { logout() }
        bind(R.id.cardEscanear) { startQr() }
        bind(R.id.cardHistorico) { carregarHistorico() }
        bind(R.id.btnQrHome) { goHome() }
        bind(R.id.btnDigitarId) { digitarId() }
        bind(R.id.btnTorchQr) { toggleTorch() }
        bind(R.id.btnTorchDetect) { toggleTorch() }
        bind(R.id.btnCancelarDetect) { startQr() }
        bind(R.id.btnCapturar) { capturar() }
        bind(R.id.btnReScan) { startDetect() }
        bind(R.id.btnConfirmar) { enviarCorrecao() }
        bind(R.id.btnProximo) { startQr() }
        bind(R.id.btnHistAtualizar) { carregarHistorico() }
        bind(R.id.btnHistVoltar) { goHome() }

        // Chooses between the login screen and a session check once the buttons are wired.
        boot()
    }

    private fun bind(id: Int, f: () -> Unit) = findViewById<View>(id).setOnClickListener { f() }
    /**
     * Input is trimmed, so surrounding spaces never reach the server.
     */
    private fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    // ===== auth =====
    private fun boot() {
        val tok = prefs.getString("token", null)
        // Without a stored token no request is made and the login screen is shown.
        if (tok == null) { show(R.id.screenLogin); return }
        // The stored name is shown right away, before the server check finishes.
        Api.token = tok; tvOla.text = "Olá, ${prefs.getString("nome", "Professor")}"
        loading("Entrando…")
        lifecycleScope.launch {
            var ok = true
            // Only a 401 marks the session invalid; other HTTP errors and any other exception
            // leave ok true, so the app goes home with the stored token.
            try { ok = withContext(Dispatchers.IO) { checkAuth() } } catch (e: Api.ApiException) { if (e.code == 401) ok = false } catch (_: Exception) {}
            loadingOff(); if (ok) goHome() else logout()
        }
    }

    private fun login(u: String, s: String) {
        // Empty fields stop here with a toast and no loading overlay.
        if (u.isBlank() || s.isBlank()) { toast("Preencha usuário e senha"); return }
        loading("Entrando…")
        lifecycleScope.launch {
            try {
                val (token, nome) = withContext(Dispatchers.IO) { fetchLogin(u, s) }
                salvarSessao(token, nome); loadingOff(); goHome()
            } catch (e: Exception) { loadingOff(); toast(e.message ?: "Falha no login") }
        }
    }

    private fun loginToken(token: String) {
        loading("Entrando…")
        lifecycleScope.launch {
            try {
                // The server answers with a new session's token, which is the one saved.
                val (novo, nome) = withContext(Dispatchers.IO) { fetchLoginToken(token) }
                salvarSessao(novo, nome); loadingOff(); goHome()
            } catch (e: Exception) { loadingOff(); toast(e.message ?: "Token inválido") }
        }
    }

    /**
     * The single place a session is persisted; both login paths end here before goHome.
     */
    private fun salvarSessao(token: String, nome: String) {
        Api.token = token
        prefs.edit().putString("token", token).putString("nome", nome).apply()
        tvOla.text = "Olá, $nome"
    }

    private fun logout() {
        // The camera is stopped so no analyzer keeps running behind the login screen.
        Api.token = null; turmasCache = null; prefs.edit().remove("token").remove("nome").apply()
        stopCamera(); header.visibility = View.GONE; show(R.id.screenLogin)
    }

    private fun show(id: Int) {
        screens.forEach { findViewById<View>(it).visibility = if (it == id) View.VISIBLE else View.GONE }
        // The header is hidden only on the login screen and shown on every other screen.
        header.visibility = if (id == R.id.screenLogin) View.GONE else View.VISIBLE
    }

    /**
     * Clearing cartao makes a later enviarCorrecao return without sending anything.
     */
    private fun goHome() { stopCamera(); cartao = null; show(R.id.screenHome) }

    // ===== câmera (CameraX + ML Kit) =====
    private fun startCamera(previewView: PreviewView, analyzer: ImageAnalysis.Analyzer) {
        val future = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor because CameraX binding and the preview surface
        // provider are set up from the main thread.
        future.addListener({
            cameraProvider = future.get()
            val preview = Preview.Builder().build()
            preview.setSurfaceProvider(previewView.surfaceProvider)
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
            analysis.setAnalyzer(camExecutor, analyzer)
            // Unbinding first makes a switch from the QR screen to the detect screen replace the
            // old use cases rather than add to them.
            cameraProvider!!.unbindAll()
            camera = cameraProvider!!.bindToLifecycle(
                this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            torchOn = false; updateTorchBtns()
            // Detection frames before this moment do not count toward auto-capture.
            cameraReadyTime = System.currentTimeMillis() + 2500 // dá ~2.5s pro foco estabilizar
            enableContinuousAF(previewView)
        }, ContextCompat.getMainExecutor(this))
    }

    // Foco e exposição no centro do preview, com auto-cancelamento em 3s.
    private fun enableContinuousAF(previewView: PreviewView) {
        // Returns quietly if binding has not produced a camera; errors from focus requests are
        // ignored.
        val cam = camera ?: return
        try {
            val factory = previewView.meteringPointFactory
            val centro = factory.createPoint(0.5f, 0.5f)
            cam.cameraControl.startFocusAndMetering(
                FocusMeteringAction.Builder(centro, FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE)
                    .setAutoCancelDuration(3, TimeUnit.SECONDS)
                    .build()
            )
        } catch (_: Exception) {}
    }

    private fun stopCamera() {
        // Errors while unbinding are swallowed so that leaving a screen never fails.
        try { cameraProvider?.unbindAll() } catch (_: Exception) {}
        camera = null; torchOn = false; updateTorchBtns()
    }

    private fun toggleTorch() {
        // A tap before binding finishes only shows a toast and leaves the flag unchanged.
        val cam = camera ?: run { toast("Câmera iniciando…"); return }
        torchOn = !torchOn
        cam.cameraControl.enableTorch(torchOn)
        updateTorchBtns()
    }

    private fun updateTorchBtns() {
        val label = if (torchOn) "🔦 ON" else "🔦"
        findViewById<Button>(R.id.btnTorchQr).text = label
        findViewById<Button>(R.id.btnTorchDetect).text = label
    }

    private fun ensureCamera(onOk: () -> Unit) {
        // With permission already granted the action runs at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) onOk()
        else { pendingCamera = onOk; ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 7) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code 7 matches ensureCamera; any other outcome, including an empty result from a
        // cancelled prompt, shows the denial toast.
        if (requestCode == 7 && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) pendingCamera?.invoke()
        else toast("Permissão de câmera negada")
        // Cleared in every case, so a later grant cannot run an old action.
        pendingCamera = null
    }

    // ===== passo 1: QR =====
    private fun startQr() {
        // Clearing both flags lets a new QR be accepted and forgets the previous card.
        cartao = null; qrJaTratado = false
        findViewById<TextView>(R.id.statusQr).text = "① Aponte a câmera no QR do cartão"
        show(R.id.screenQr)
        ensureCamera {
            startCamera(findViewById(R.id.previewQr)) { proxy -> analisarQr(proxy) }
        }
    }

    private fun analisarQr(proxy: ImageProxy) {
        val media = proxy.image
        // The proxy must be closed, or no later frames are delivered; after a QR is handled,
        // frames are released unread.
        if (media == null || qrJaTratado) { proxy.close(); return }
        val img = InputImage.fromMediaImage(media, proxy.imageInfo.rotationDegrees)
        // Decoding is asynchronous, so the proxy is closed in the completion listener, which runs
        // after both success and failure.
        barcode.process(img)
            .addOnSuccessListener { codes ->
                val v = codes.firstOrNull { it.rawValue != null }?.rawValue
                if (v != null && !qrJaTratado) { qrJaTratado = true; runOnUiThread { loadCartao(v) } }
            }
            .addOnCompleteListener { proxy.close() }
    }

    private fun digitarId() {
        val input = EditText(this); input.hint = "ID do cartão"
        AlertDialog.Builder(this).setTitle("Digitar ID").setView(input)
            .setPositiveButton("OK") { _, _ -> input.text.toString().trim().takeIf { it.isNotBlank() }?.let { loadCartao(it) } }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun loadCartao(id: String) {
        // The camera is stopped before the request so the QR analyzer cannot fire again while the
        // card loads.
        stopCamera(); loading("Carregando cartão…")
        lifecycleScope.launch {
            try {
                // The ID is trimmed again, so a QR value with spaces around it still builds a
                // valid path.
                val d = withContext(Dispatchers.IO) { fetchCartao(id.trim()) }
                cartao = d
                val prova = d.getJSONObject("prova")
                numQ = prova.getInt("num_questoes")
                // A new card starts with every answer null.
                respostas = MutableList(numQ) { null }
                // When the response has no "aluno" object, the label reads as a blank exam.
                val aluno = d.optJSONObject("aluno")?.optString("nome") ?: "Exame em branco"
                val linha = "${prova.optString("titulo")} · $aluno · ${d.optJSONObject("turma")?.optString("nome") ?: ""} · $numQ questões"
                findViewById<TextView>(R.id.cardInfoDetect).text = linha
                findViewById<TextView>(R.id.cardInfoConfirm).text = linha
                // The "sem_aluno" flag decides whether the review screen offers student linking; a
                // missing flag counts as false.
                semAlunoAtual = d.optJSONObject("cartao")?.optBoolean("sem_aluno", false) ?: false
                // Link fields are reset for each card so a student picked for the previous card is
                // never sent with this one.
                alunoVinculadoId = null; alunoVinculadoNome = null; alunoVinculadoTurmaNome = null
                loadingOff(); startDetect()
            } catch (e: Exception) { loadingOff(); toast(e.message ?: "Cartão inválido"); startQr() }
        }
    }

    // ===== passo 2: detecção automática (visão computacional) =====
    private fun ajustarMolduraAoCartao() {
        val moldura = findViewById<View>(R.id.guiaMoldura) ?: return
        val parent = moldura.parent as? View ?: return
        // post defers the sizing until after layout, when the parent's width and height are known.
        parent.post {
            val w = parent.width; val h = parent.height
            // Skips sizing before layout or before a card is loaded, since a zero numQ gives no
            // proportion.
            if (w <= 0 || h <= 0 || numQ <= 0) return@post
            // Aspect is width over height, e.g. parent 1000×800 with aspect 1.0: nw 880, nh 880
            // exceeds 704, so nh 704 and nw 704.
            val aspect = Omr.proporcaoCartao(numQ)
            var nw = w * 0.88
            var nh = nw / aspect
            if (nh > h * 0.88) { nh = h * 0.88; nw = nh * aspect }
            // The cast requires the frame's parent to be a FrameLayout.
            val lp = moldura.layoutParams as FrameLayout.LayoutParams
            lp.width = nw.toInt(); lp.height = nh.toInt(); lp.gravity = Gravity.CENTER
            lp.setMargins(0, 0, 0, 0)
            moldura.layoutParams = lp
        }
    }

    private fun startDetect() {
        findViewById<TextView>(R.id.statusDetect).text = "② Enquadre a GRADE (os 4 quadrados pretos)"
        // Resetting the counters and frame makes a re-scan start fresh, with no leftover stability
        // or old bitmap.
        lastDetectBitmap = null; detectStable = 0; autoFired = false; frameTick = 0
        show(R.id.screenDetect)
        ajustarMolduraAoCartao()   // ajusta a moldura à proporção do cartão
        ensureCamera {
            val pv = findViewById<PreviewView>(R.id.previewDetect)
            startCamera(pv) { proxy -> analisarDetect(proxy) }
            // toque: foca manualmente no ponto e reinicia o auto-disparo
            pv.setOnTouchListener { _, ev ->
                if (ev.action == MotionEvent.ACTION_UP) {
                    val cam = camera ?: return@setOnTouchListener false
                    try {
                        val factory = pv.meteringPointFactory
                        // The metering point uses coordinates normalized to 0..1 of the preview
                        // size.
                        val ponto = factory.createPoint(ev.x / pv.width, ev.y / pv.height)
                        cam.cameraControl.startFocusAndMetering(
                            FocusMeteringAction.Builder(ponto, FocusMeteringAction.FLAG_AF or FocusMeteringAction.FLAG_AE).build())
                        // A tap restarts the focus wait with a shorter 1.5 s window and clears
                        // stability.
                        cameraReadyTime = System.currentTimeMillis() + 1500
                        detectStable = 0
                    } catch (_: Exception) {}
                }
                // Returning true consumes every touch on the preview.
                true
            }
        }
    }

    private fun analisarDetect(proxy: ImageProxy) {
        try {
            val bmp = proxyToBitmap(proxy)
            // Stored before detection, so capturar can use this frame even when detection is
            // skipped or throws.
            lastDetectBitmap = bmp
            // auto-disparo: detecção LOCAL dos 4 quadrados pretos, roda a cada 2 frames
            if (!autoFired && ++frameTick % 2 == 0) {
                // Detection works on a copy at most 640 wide, e.g. 1080×1920 becomes 640×1137.
                val small = scaleDown(bmp, 640)
                val px = IntArray(small.width * small.height)
                small.getPixels(px, 0, small.width, 0, 0, small.width, small.height)
                // Four or more corner markers mean the whole grid is in view.
                val n = Omr.cornersCount(px, small.width, small.height)
                if (n >= 4) {
                    val ready = System.currentTimeMillis() >= cameraReadyTime
                    // Corners seen during the focus wait reset the count instead of adding to it.
                    if (ready) detectStable++ else detectStable = 0
                    // Progress shown as a percentage, e.g. 3 stable readings give 3 × 100 / 6 =
                    // 50, capped at 100.
                    val pct = minOf(100, detectStable * 100 / STABLE_ALVO)
                    runOnUiThread {
                        findViewById<TextView>(R.id.statusDetect).text =
                            if (!ready) "Aguardando foco… toque na tela para focar"
                            else "Segure firme… $pct%"
                    }
                    // autoFired is set on the analyzer thread before the UI hop, so later frames
                    // skip detection while the capture runs.
                    if (detectStable >= STABLE_ALVO) { autoFired = true; runOnUiThread { capturar() } }
                } else {
                    // A miss lowers the count by one rather than to zero, so one dropped detection
                    // costs only one step.
                    detectStable = maxOf(0, detectStable - 1)
                    runOnUiThread { findViewById<TextView>(R.id.statusDetect).text = "② Enquadre a GRADE (os 4 quadrados pretos)" }
                }
            }
        } catch (_: Exception) {}
        // Closed after the try, so every frame is released even when conversion or detection
        // throws.
        proxy.close()
    }

    /**
     * Only width is checked, so a narrow tall bitmap such as 480×1920 is returned unchanged.
     */
    private fun scaleDown(bmp: Bitmap, maxDim: Int): Bitmap {
        if (bmp.width <= maxDim) return bmp
        val ratio = maxDim.toFloat() / bmp.width
        return Bitmap.createScaledBitmap(bmp, maxDim, (bmp.height * ratio).toInt(), true)
    }

    // Leitura multi-quadro:
    // 1. Lê até MAX_QUADROS quadros, parando ao juntar QUADROS_ALVO quadros bons.
    // 2. Descarta os quadros com menos de 3 marcadores encontrados.
    // 3. Vota por questão entre os quadros bons.
    // 4. Leva a foto do último quadro bom para o professor conferir.
    private fun capturar() {
        // Needs at least one analyzed frame, i.e. the camera must already be delivering images.
        if (lastDetectBitmap == null) { toast("Aguarde a câmera…"); return }
        // A manual capture also stops auto-capture, so only one reading loop runs.
        autoFired = true
        loading("Lendo… segure firme")
        lifecycleScope.launch {
            val bons = mutableListOf<List<String?>>()
            var melhorBmp: Bitmap? = null
            try {
                var tentativa = 0
                // Ends at 5 good frames or after 14 passes, whichever comes first.
                while (tentativa < MAX_QUADROS && bons.size < QUADROS_ALVO) {
                    // Reads whatever frame the analyzer stored last; the camera keeps running
                    // during the loop and keeps supplying new frames.
                    lastDetectBitmap?.let { bmp ->
                        // Reading runs on the Default dispatcher so the UI thread stays free.
                        val res = withContext(Dispatchers.Default) { detectarProva(bmp, bmp.width, bmp.height) }
                        // A frame counts as good only when the reading reports at least 3 markers
                        // found.
                        if (res.found >= 3) { bons.add(res.answers); melhorBmp = bmp }   // descarta quadro de baixa qualidade
                    }
                    loading("Lendo… ${bons.size}/$QUADROS_ALVO — segure firme")
                    // The pause gives the analyzer time to store a fresh frame before the next
                    // pass.
                    delay(60)
                    tentativa++
                }
            } catch (e: Exception) {
                // On any error the camera is stopped and detection restarts, which clears all scan
                // counters.
                stopCamera(); loadingOff(); toast("Erro: ${e.message}"); startDetect(); return@launch
            }
            // The camera is stopped only after the loop, because the loop's frames come from the
            // live analyzer.
            stopCamera(); loadingOff()

            if (bons.size >= QUADROS_MIN && melhorBmp != null) {
                // Majority vote per question, with a missing index counted as "-", e.g. B,B,C,-,B
                // gives B with 3 votes; ties go to whichever key the HashMap yields first.
                val votado = MutableList<String?>(numQ) { q ->
                    val votos = HashMap<String, Int>()
                    for (ans in bons) {
                        val v = ans.getOrNull(q) ?: "-"
                        votos[v] = (votos[v] ?: 0) + 1
                    }
                    // Never null here, because bons holds at least QUADROS_MIN entries, so every
                    // question gets at least one vote.
                    val melhor = votos.maxByOrNull { it.value }!!
                    // A winning "-" becomes null, the same as no answer.
                    if (melhor.key == "-") null else melhor.key
                }
                respostas = votado
                while (respostas.size < numQ) respostas.add(null)
                irConfirmar(melhorBmp)
            } else {
                toast(if (bons.isNotEmpty()) "Poucas leituras boas — segure firme e evite sombra"
                      else "Não consegui enquadrar — mostre os 4 quadrados pretos")
                startDetect()
            }
        }
    }

    // Mostra a foto lida e a revisão das respostas; um toque numa alternativa troca a resposta.
    private fun irConfirmar(bmp: Bitmap) {
        findViewById<ImageView>(R.id.imgOverlay).setImageBitmap(bmp)
        val container = findViewById<LinearLayout>(R.id.answersContainer)
        container.removeAllViews()
        // One row per question, built from the current respostas.
        for (q in 0 until numQ) container.addView(linhaResposta(q))
        val box = findViewById<LinearLayout>(R.id.boxAlunoVinculo)
        if (semAlunoAtual) {
            box.visibility = View.VISIBLE
            atualizarStatusVinc()
            // The listener is reset on each visit and opens the class picker, then the student
            // picker.
            findViewById<Button>(R.id.btnVincularAluno).setOnClickListener { abrirDialogoVincular() }
        } else box.visibility = View.GONE
        show(R.id.screenConfirm)
    }

    private fun atualizarStatusVinc() {
        val tv = findViewById<TextView>(R.id.tvVincStatus)
        if (alunoVinculadoId != null) {
            // Green check with name and class once a student is linked; otherwise a grey note that
            // the grade will not be saved.
            tv.text = "✓ ${alunoVinculadoNome} (${alunoVinculadoTurmaNome ?: ""})"
            tv.setTextColor(Color.parseColor("#10B981"))
        } else {
            tv.text = "Sem aluno: corrige e mostra a nota, mas não salva. Vincule se quiser guardar."
            tv.setTextColor(Color.parseColor("#9CA3AF"))
        }
    }

    private fun abrirDialogoVincular() {
        loading("Carregando turmas…")
        lifecycleScope.launch {
            try {
                // A cached list skips the request; the list is fetched once and reused on later
                // opens.
                val turmas = turmasCache ?: withContext(Dispatchers.IO) {
                    // The prof_id query is added only when Api.ownerProfId is set.
                    val qp = if (Api.ownerProfId != null) "?prof_id=${Api.ownerProfId}" else ""
                    val arr = Api.get("/turmas$qp").getJSONArray("turmas")
                    (0 until arr.length()).map { i ->
                        val t = arr.getJSONObject(i); Pair(t.getString("id"), t.getString("nome"))
                    }
                }.also { turmasCache = it }
                loadingOff()
                // An empty list stops the flow with a toast, and no dialog opens.
                if (turmas.isEmpty()) { toast("Nenhuma turma encontrada"); return@launch }
                val nomes = turmas.map { it.second }.toTypedArray()
                AlertDialog.Builder(this@MainActivity).setTitle("Escolha a turma").setItems(nomes) { _, idx ->
                    val (tid, tnome) = turmas[idx]
                    // Picking a class loads its students and opens the second dialog.
                    carregarAlunosEMostrar(tid, tnome)
                }.setNegativeButton("Cancelar", null).show()
            } catch (e: Exception) {
                loadingOff(); toast(e.message ?: "Falha ao listar turmas")
            }
        }
    }

    private fun carregarAlunosEMostrar(tid: String, tnome: String) {
        loading("Carregando alunos…")
        lifecycleScope.launch {
            try {
                val alunos = withContext(Dispatchers.IO) {
                    val qp = if (Api.ownerProfId != null) "?prof_id=${Api.ownerProfId}" else ""
                    // The same optional prof_id query is appended to the class's student list
                    // request.
                    val arr = Api.get("/alunos/$tid$qp").getJSONArray("alunos")
                    (0 until arr.length()).map { i ->
                        val a = arr.getJSONObject(i); Pair(a.getString("id"), a.getString("nome"))
                    }
                }
                loadingOff()
                if (alunos.isEmpty()) { toast("Turma sem alunos"); return@launch }
                val nomes = alunos.map { it.second }.toTypedArray()
                AlertDialog.Builder(this@MainActivity).setTitle("Escolha o aluno · $tnome").setItems(nomes) { _, idx ->
                    val (aid, anome) = alunos[idx]
                    // Choosing a student sets all three link fields at once, then the status line
                    // is refreshed.
                    alunoVinculadoId = aid; alunoVinculadoNome = anome; alunoVinculadoTurmaNome = tnome
                    atualizarStatusVinc()
                    toast("Vinculado: $anome")
                }.setNegativeButton("Cancelar", null).show()
            } catch (e: Exception) {
                loadingOff(); toast(e.message ?: "Falha ao listar alunos")
            }
        }
    }

    private fun linhaResposta(q: Int): View {
        val row = LinearLayout(this); row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL; row.setPadding(0, 8, 0, 8)
        val lbl = TextView(this); lbl.text = "Q.${q + 1}"; lbl.setTextColor(Color.parseColor("#9CA3AF"))
        lbl.width = dp(46); row.addView(lbl)
        // 5 alternativas + uma "—" (sem resposta)
        val escolhas = ALT + listOf("—")
        val botoes = ArrayList<Button>()
        fun refresh() {
            for (i in botoes.indices) {
                val b = botoes[i]
                // The "—" button is highlighted when the slot is null; a letter is highlighted
                // when it equals the slot.
                val sel = if (escolhas[i] == "—") respostas[q] == null else respostas[q] == escolhas[i]
                b.setBackgroundColor(Color.parseColor(if (sel) "#7C3AED" else "#252532"))
                b.setTextColor(Color.WHITE)
            }
        }
        for (a in escolhas) {
            val b = Button(this); b.text = a; b.textSize = 13f
            b.minWidth = dp(40); b.minimumWidth = dp(40); b.setPadding(0, 0, 0, 0)
            val lp = LinearLayout.LayoutParams(dp(40), dp(40)); lp.marginEnd = dp(4); b.layoutParams = lp
            // A tap writes straight into respostas, which enviarCorrecao sends, and recolors only
            // this row.
            b.setOnClickListener { respostas[q] = if (a == "—") null else a; refresh() }
            botoes.add(b)
            row.addView(b)
        }
        refresh(); return row
    }

    // ===== enviar correção =====
    private fun enviarCorrecao() {
        // Without a loaded card nothing is sent.
        val c = cartao ?: return
        loading("Enviando…")
        lifecycleScope.launch {
            try {
                val r = withContext(Dispatchers.IO) {
                    // Null answers are sent as "-", so the array always has one entry per
                    // question.
                    val arr = JSONArray(); respostas.forEach { arr.put(it ?: "-") }
                    val body = JSONObject().put("id_prova", c.getJSONObject("prova").getString("id")).put("id_cartao", c.getJSONObject("cartao").getString("id")).put("respostas", arr)
                    // id_aluno is included only after a student was linked on the review screen.
                    alunoVinculadoId?.let { body.put("id_aluno", it) }
                    Api.post("/scan/corrigir", body)
                }
                loadingOff(); mostrarResultado(r)
            } catch (e: Exception) { loadingOff(); toast(e.message ?: "Falha ao corrigir") }
        }
    }

    fun mostrarResultado(r: JSONObject) {
        // A missing nota counts as 0 and a missing nota_maxima as 10.
        val nota = r.optDouble("nota", 0.0); val max = r.optDouble("nota_maxima", 10.0)
        // A missing "salvo" field is read as saved, so no warning is shown.
        val salvo = r.optBoolean("salvo", true)
        // Green at half the maximum or more, e.g. with max 10, 5.0 is green and 4.9 is red.
        val cor = if (nota >= max / 2) "#10B981" else "#EF4444"
        val aluno = r.optString("aluno", "")
        findViewById<TextView>(R.id.resultAluno).text = if (aluno.isBlank()) "Cartão avulso (sem aluno)" else aluno
        findViewById<TextView>(R.id.resultNota).apply { text = "%.1f".format(nota); setTextColor(Color.parseColor(cor)) }
        // se a nota não foi salva, deixa isso claro
        val aviso = if (!salvo) "\n\nSó conferência: esta nota NÃO foi salva em nenhum aluno.\nPra guardar, volte e use Vincular a aluno." else ""
        findViewById<TextView>(R.id.resultInfo).text =
            "${r.optInt("acertos")} de ${r.optInt("total")} questões\nNota máxima: $max$aviso"
        show(R.id.screenResult)
    }

    // ===== histórico =====
    private fun carregarHistorico() {
        // The camera is stopped and a placeholder shown before the request starts.
        stopCamera(); show(R.id.screenHistory)
        val container = findViewById<LinearLayout>(R.id.histContainer)
        container.removeAllViews()
        val wait = TextView(this); wait.text = "Carregando…"; wait.setTextColor(Color.parseColor("#9CA3AF"))
        wait.setPadding(0, 24, 0, 24); container.addView(wait)
        lifecycleScope.launch {
            try {
                // Fetches only the first page, with up to 50 corrections.
                val lista = withContext(Dispatchers.IO) { Api.get("/scan/corrigidos?pagina=1&limite=50").getJSONArray("corrigidos") }
                container.removeAllViews()
                // An empty list shows a message in place of the cards.
                if (lista.length() == 0) { val t = TextView(this@MainActivity); t.text = "Nenhuma correção ainda."; t.setTextColor(Color.parseColor("#9CA3AF")); container.addView(t); return@launch }
                for (i in 0 until lista.length()) container.addView(itemHistorico(lista.getJSONObject(i)))
            } catch (e: Exception) { container.removeAllViews(); val t = TextView(this@MainActivity); t.text = e.message ?: "Falha"; t.setTextColor(Color.parseColor("#EF4444")); container.addView(t) }
        }
    }

    fun itemHistorico(c: JSONObject): View {
        val card = LinearLayout(this); card.orientation = LinearLayout.HORIZONTAL; card.gravity = Gravity.CENTER_VERTICAL
        card.background = ContextCompat.getDrawable(this, R.drawable.card_bg); card.setPadding(dp(12), dp(12), dp(12), dp(12))
        val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.bottomMargin = dp(10); card.layoutParams = lp
        val nota = c.optDouble("nota", 0.0); val max = c.optDouble("nota_maxima", 10.0)
        // Grade shown with one decimal and colored by the same half-of-maximum rule as the result
        // screen.
        val n = TextView(this); n.text = "%.1f".format(nota); n.textSize = 24f; n.width = dp(56); n.gravity = Gravity.CENTER
        n.setTextColor(Color.parseColor(if (nota >= max / 2) "#10B981" else "#EF4444")); card.addView(n)
        val col = LinearLayout(this); col.orientation = LinearLayout.VERTICAL
        val t = TextView(this); t.text = c.optString("aluno", "Sem nome"); t.setTextColor(Color.WHITE); t.textSize = 15f; col.addView(t)
        // Missing acertos or num_questoes fields show as 0.
        val s = TextView(this); s.text = "${c.optString("prova", "")} · ${c.optInt("acertos")}/${c.optInt("num_questoes")} acertos"; s.setTextColor(Color.parseColor("#9CA3AF")); s.textSize = 12f; col.addView(s)
        card.addView(col); return card
    }

    // converte o ImageProxy para Bitmap e aplica a rotação
    private fun proxyToBitmap(proxy: ImageProxy): Bitmap {
        val bmp = proxy.toBitmap()
        val rot = proxy.imageInfo.rotationDegrees
        // Rotation makes the bitmap upright for detection and review, e.g. 90 degrees swaps width
        // and height.
        return if (rot == 0) bmp else Bitmap.createBitmap(
            bmp, 0, 0, bmp.width, bmp.height, Matrix().apply { postRotate(rot.toFloat()) }, true)
    }

    /**
     * Converts dp to pixels, e.g. at density 2.75, dp(40) is 110.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()
    /**
     * toast, loading and loadingOff all post to the UI thread, so analyzer and coroutine code can
     * call them directly.
     */
    fun toast(m: String) = runOnUiThread { Toast.makeText(this, m, Toast.LENGTH_SHORT).show() }
    private fun loading(msg: String) = runOnUiThread { findViewById<TextView>(R.id.loadingText).text = msg; findViewById<View>(R.id.loading).visibility = View.VISIBLE }
    fun loadingOff() = runOnUiThread { findViewById<View>(R.id.loading).visibility = View.GONE }

    /**
     * Shuts down the analysis executor and closes the barcode client when the activity goes away.
     */
    override fun onDestroy() { super.onDestroy(); camExecutor.shutdown(); barcode.close() }
}
