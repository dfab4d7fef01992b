package br.ia.scanprovanativo

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Leitura OMR nativa do cartão-resposta: geometria do cartão em unidades PDF,
 * detecção dos marcadores de canto na foto e leitura das bolhas.
 *
 * ATENÇÃO: a dimensão do cartão e o layout DEPENDEM de numQ.
 */
object Omr {

    private const val BUB_R = 6.0
    private const val BUB_SP = 22.0
    private const val COL_GAP = 22.0
    private const val GTOP = 188.0
    private const val HEADER_H = 16.0
    private const val LABEL_OFF = 34.0
    private const val MARK = 12.0
    private const val PAD = 12.0
    private const val QR = 116.0
    private const val QR_X = 46.0
    private const val ROW_H = 19.0

    private val ALT = listOf("A", "B", "C", "D", "E")

    private data class Geom(
        val cols: Int, val linhasPorCol: Int, val innerX0: Double,
        val gridTop: Double, val colStride: Double,
        val GX0: Double, val GX1: Double, val boxBottom: Double
    )

    private fun geom(numQ: Int): Geom {
        // Zero or negative numQ still yields one row, so the q / linhasPorCol division in
        // bubblePdf never divides by zero.
        val nq = maxOf(1, numQ)
        // Up to 15 questions fit one column; more use two. Example numQ = 20: cols = 2, lin = 10,
        // GX1 = 544, boxBottom = 420.
        val cols = if (nq <= 15) 1 else 2
        val lin = Math.ceil(nq.toDouble() / cols).toInt()
        val GX1 = cols * 142.0 + (cols - 1) * COL_GAP + 214.0 + PAD + PAD
        val boxBottom = lin * ROW_H + 216.0 + 14
        return Geom(cols, lin, 214.0, 216.0, 164.0, 190.0, GX1, boxBottom)
    }

    // centro da bolha i da questão q: LABEL_OFF + i*BUB_SP + MARK/2
    private fun bubblePdf(q: Int, i: Int, numQ: Int): Pt {
        val g = geom(numQ)
        val col = q / g.linhasPorCol
        val row = q % g.linhasPorCol
        val baseX = g.innerX0 + col * g.colStride
        val bx = baseX + LABEL_OFF + i * BUB_SP + MARK / 2
        val by = g.gridTop + row * ROW_H + MARK / 2
        return Pt(bx, by)
    }

    // 4 marcadores pretos do cartão (PDF-units): TL, TR, BL, BR
    private fun markers(numQ: Int): Array<Pt> {
        val g = geom(numQ)
        // Order TL, TR, BL, BR; each centre sits 6 units inside the box corner. detect reorders
        // these for the homography.
        return arrayOf(
            Pt(g.GX0 + 6.0, GTOP + 6.0),
            Pt(g.GX1 - 6.0, GTOP + 6.0),
            Pt(g.GX0 + 6.0, g.boxBottom + 6.0),
            Pt(g.GX1 - 6.0, g.boxBottom + 6.0)
        )
    }

    // cantos do QR no cartão (PDF-units), na ordem TL, TR, BR, BL
    private fun qrPdf(): List<Pt> {
        return listOf(
            Pt(QR_X, GTOP),
            Pt(QR_X + QR, GTOP),
            Pt(QR_X + QR, GTOP + QR),
            Pt(QR_X, GTOP + QR)
        )
    }

    /** Proporção (L/H) do cartão a partir dos 4 marcadores PDF. */
    fun proporcaoCartao(numQ: Int): Double {
        val m = markers(numQ)
        // Example numQ = 20: (538 − 196) / (426 − 194) = 342 / 232 ≈ 1.47.
        return (m[1].x - m[0].x) / (m[2].y - m[0].y)
    }

    /** Resolve um sistema 8x8 por eliminação de Gauss-Jordan com pivoteamento parcial. */
    private fun solve8(a: Array<DoubleArray>, b: DoubleArray): DoubleArray? {
        val n = 8
        for (k in 0 until n) {
            var p = k
            for (i in k + 1 until n) if (Math.abs(a[i][k]) > Math.abs(a[p][k])) p = i
            if (Math.abs(a[p][k]) < 1e-9) return null
            val t = a[k]; a[k] = a[p]; a[p] = t
            val tb = b[k]; b[k] = b[p]; b[p] = tb
            for (i in 0 until n) if (i != k) {
                val f = a[i][k] / a[k][k]
                for (j in k until n) a[i][j] -= f * a[k][j]
                b[i] -= f * b[k]
            }
        }
        return DoubleArray(n) { b[it] / a[it][it] }
    }

    /**
     * Homografia exata por 4 correspondências → 8 parâmetros (h8 = 1), aplicada como
     * M·[u,v,1]: x' = (h0 u + h1 v + h2)/(h6 u + h7 v + 1)
     * (coordenadas PDF-units → imagem).
     */
    private fun homography(src: List<Pt>, dst: List<Pt>): DoubleArray? {
        // Two equations per correspondence; src and dst must each hold 4 points in matching order.
        val a = Array(8) { DoubleArray(8) }
        val b = DoubleArray(8)
        for (k in 0 until 4) {
            val (x, y) = src[k]; val (xp, yp) = dst[k]
            val r1 = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -x * xp, -y * xp)
            val r2 = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -x * yp, -y * yp)
            a[2 * k] = r1; b[2 * k] = xp
            a[2 * k + 1] = r2; b[2 * k + 1] = yp
        }
        return solve8(a, b)
    }

    private fun applyH(h: DoubleArray, u: Double, v: Double): Pt {
        val w = h[6] * u + h[7] * v + 1.0
        return Pt((h[0] * u + h[1] * v + h[2]) / w, (h[3] * u + h[4] * v + h[5]) / w)
    }

    // --- helpers de mínimos quadrados ---

    private fun normPts(pts: List<Pt>): Pair<List<Pt>, DoubleArray> {
        var cx = 0.0; var cy = 0.0
        for (p in pts) { cx += p.x; cy += p.y }
        cx /= pts.size; cy /= pts.size
        var meanDist = 0.0
        for (p in pts) meanDist += Math.hypot(p.x - cx, p.y - cy)
        meanDist /= maxOf(1, pts.size)
        // Scales so that the mean distance from the centroid is √2. Coincident points keep scale
        // 1.
        val s = if (meanDist > 1e-9) Math.sqrt(2.0) / meanDist else 1.0
        val normed = ArrayList<Pt>(pts.size)
        for (p in pts) normed.add(Pt(s * (p.x - cx), s * (p.y - cy)))
        // T = [[s,0,-s*cx],[0,s,-s*cy],[0,0,1]]
        val t = doubleArrayOf(s, 0.0, -s * cx, 0.0, s, -s * cy, 0.0, 0.0, 1.0)
        return Pair(normed, t)
    }

    private fun mat3inv(m: DoubleArray): DoubleArray {
        // Reads only m[0], m[2] and m[5], so it inverts only matrices built by normPts.
        val a = m[0]; val c = m[2]
        val f = m[5]
        // inversa de uma matriz de normalização (escala uniforme + translação)
        val ia = 1.0 / a
        return doubleArrayOf(ia, 0.0, -c * ia, 0.0, ia, -f * ia, 0.0, 0.0, 1.0)
    }

    private fun mat3mul(a: DoubleArray, b: DoubleArray): DoubleArray {
        val r = DoubleArray(9)
        for (i in 0 until 3) for (j in 0 until 3) {
            var s = 0.0
            for (k in 0 until 3) s += a[i * 3 + k] * b[k * 3 + j]
            r[i * 3 + j] = s
        }
        return r
    }

    /** Homografia por mínimos quadrados com pontos normalizados (N ≥ 4 correspondências). */
    private fun homographyLS(src: List<Pt>, dst: List<Pt>): DoubleArray? {
        val n = src.size
        if (n < 4) return null
        val (sn, t0) = normPts(src)
        val (dn, t1) = normPts(dst)
        val A = Array(8) { DoubleArray(8) }
        val b = DoubleArray(8)
        // Accumulates the normal equations AᵀA·h = Aᵀb, so any N ≥ 4 gives an 8×8 system.
        for (i in 0 until n) {
            val x = sn[i].x; val y = sn[i].y
            val xp = dn[i].x; val yp = dn[i].y
            val rx = doubleArrayOf(x, y, 1.0, 0.0, 0.0, 0.0, -x * xp, -y * xp)
            val ry = doubleArrayOf(0.0, 0.0, 0.0, x, y, 1.0, -x * yp, -y * yp)
            for ((vec, resp) in listOf(rx to xp, ry to yp)) {
                for (u in 0 until 8) {
                    b[u] += vec[u] * resp
                    for (v in 0 until 8) A[u][v] += vec[u] * vec[v]
                }
            }
        }
        val hVec = solve8(A, b) ?: return null
        val hMat = doubleArrayOf(hVec[0], hVec[1], hVec[2], hVec[3], hVec[4], hVec[5], hVec[6], hVec[7], 1.0)
        // H = T[1]^-1 · Hnorm · T[0]
        var H = mat3mul(mat3mul(mat3inv(t1), hMat), t0)
        if (Math.abs(H[8]) < 1e-12) return null
        // Keeps only the first 8 coefficients after dividing by H[8], matching the h8 = 1 form
        // that applyH expects.
        H = DoubleArray(8) { H[it] / H[8] }   // h8 = 1 (coef. 9 = 1.0)
        return H
    }

    // Completa um marcador que falte a partir dos outros 3, assumindo um paralelogramo.
    // Ordem dos marcadores da foto: [0]=TL  [1]=TR  [2]=BL  [3]=BR.
    // NUNCA substitui um marcador detectado de verdade.
    private fun photoMarkers(pos: Array<Pt?>): Array<Pt?> {
        // A point is filled only when exactly one marker is missing. With two or more missing,
        // those entries stay null.
        var tl = pos[0]; var tr = pos[1]; var bl = pos[2]; val br = pos[3]
        if (tl == null && tr != null && bl != null && br != null)
            tl = Pt(tr.x + bl.x - br.x, tr.y + bl.y - br.y)          // TL = TR + BL - BR
        if (tr == null && tl != null && bl != null && br != null)
            tr = Pt(tl.x + br.x - bl.x, tl.y + br.y - bl.y)          // TR = TL + BR - BL
        if (bl == null && tl != null && tr != null && br != null)
            bl = Pt(tl.x + br.x - tr.x, tl.y + br.y - tr.y)          // BL = TL + BR - TR
        val brOut = if (br == null && tl != null && tr != null && bl != null)
            Pt(tr.x + bl.x - tl.x, tr.y + bl.y - tl.y) else br       // BR = TR + BL - TL
        return arrayOf(tl, tr, bl, brOut)
    }

    /** Conta os marcadores de canto encontrados na foto. */
    fun cornersCount(pixels: IntArray, w: Int, h: Int): Int {
        // Luminance is the plain mean of the R, G and B bytes of packed ARGB; alpha is ignored.
        val lum = FloatArray(w * h) { i ->
            val p = pixels[i]; (((p shr 16) and 255) + ((p shr 8) and 255) + (p and 255)) / 3f
        }
        return detectCorners(lum, w, h, null).first
    }

    fun detect(pixels: IntArray, w: Int, h: Int, numQ: Int, qrPhoto: List<Pt>?): Result {
        val lum = FloatArray(w * h) { i ->
            val p = pixels[i]
            (((p shr 16) and 255) + ((p shr 8) and 255) + (p and 255)) / 3f
        }
        // área do QR na foto (com 10% de folga) é ignorada na busca dos marcadores
        val avoid = if (qrPhoto != null && qrPhoto.size == 4) {
            var ax1 = Double.MAX_VALUE; var ay1 = Double.MAX_VALUE
            var ax2 = -Double.MAX_VALUE; var ay2 = -Double.MAX_VALUE
            for (p in qrPhoto) { ax1 = minOf(ax1, p.x); ay1 = minOf(ay1, p.y); ax2 = maxOf(ax2, p.x); ay2 = maxOf(ay2, p.y) }
            // Adds 10% of the QR's width and height on each side.
            val ppx = (ax2 - ax1) * 0.10; val ppy = (ay2 - ay1) * 0.10
            RectD(ax1 - ppx, ay1 - ppy, ax2 + ppx, ay2 + ppy)
        } else null

        val (found, detected) = detectCorners(lum, w, h, avoid)
        // reconstrói por PARALELOGRAMO um marcador faltante se 3 vierem
        val ph = photoMarkers(detected)
        val tlD = ph[0]; val trD = ph[1]; val blD = ph[2]; val brD = ph[3]

        if (tlD == null || trD == null || blD == null || brD == null)
            // found counts only markers actually detected, while the returned markers include any
            // reconstructed one.
            return Result(List(numQ) { null }, ph.toList(), found, emptyList())

        // sanidade da proporção: medida / esperada deve ficar em [0,75; 1,33]
        val pdfMarkers = markers(numQ)
        val medida = Math.hypot(trD.x - tlD.x, trD.y - tlD.y) / Math.hypot(blD.x - tlD.x, blD.y - tlD.y)
        val esperada = (pdfMarkers[1].x - pdfMarkers[0].x) / (pdfMarkers[2].y - pdfMarkers[0].y)
        // Distances are used rather than x/y differences, so a rotated photo still compares
        // correctly. A failed ratio reports found = 0 and flags every question.
        if (medida <= 0.0 || medida / esperada < 0.75 || medida / esperada > 1.33)
            return Result(List(numQ) { null }, ph.toList(), 0, (0 until numQ).toList())

        // escala foto/PDF (px por unidade PDF) medida na borda superior
        val fp = Math.hypot(trD.x - tlD.x, trD.y - tlD.y) / (pdfMarkers[1].x - pdfMarkers[0].x)
        val rPx = fp * BUB_R
        // Samples 62% of the bubble radius, never below 2.5 px, so the disc stays inside the
        // printed ring.
        val bubblePx = maxOf(2.5, 0.62 * rPx)

        // marcadores PDF → cantos da foto (ordem TL, TR, BR, BL)
        val ab = listOf(pdfMarkers[0], pdfMarkers[1], pdfMarkers[3], pdfMarkers[2])
        val db = listOf(tlD, trD, brD, blD)

        fun buildH(): DoubleArray? {
            var h = homography(ab, db)
            if (h == null) return null
            // se os cantos do QR já reprojetam dentro da tolerância, refina com
            // os 8 pontos (marcadores + QR) por mínimos quadrados
            if (qrPhoto != null && qrPhoto.size == 4) {
                // A QR corner may miss its reprojection by up to 15% of the top edge in pixels. If
                // any corner misses, the exact 4-marker homography is kept.
                val tol = Math.hypot(trD.x - tlD.x, trD.y - tlD.y) * 0.15
                val qrPts = qrPdf()
                var ok = true
                for (k in 0 until 4) {
                    val r = applyH(h, qrPts[k].x, qrPts[k].y)
                    if (Math.hypot(r.x - qrPhoto[k].x, r.y - qrPhoto[k].y) > tol) { ok = false; break }
                }
                // If the least-squares solve fails, the exact 4-point homography is kept.
                if (ok) h = homographyLS(ab + qrPts, db + qrPhoto) ?: h
            }
            return h
        }
        val H: DoubleArray? = buildH()

        val answers = MutableList<String?>(numQ) { null }
        val duvidas = mutableListOf<Int>()
        val geoGrade = geom(numQ)
        val strideXpdf = BUB_SP * fp                          // passo entre alternativas (foto)
        val maxDx = maxOf(2.0, 0.45 * strideXpdf)             // busca horizontal máxima do ajuste
        val halfRowY = fp * ROW_H * 0.5                       // meia linha (foto)
        val maxDy = maxOf(3.0, halfRowY)                      // busca vertical máxima do ajuste
        val halfColX = strideXpdf * 0.5                       // meio passo horizontal (foto)

    // a deriva da linha anterior (mesma coluna) é o ponto de partida da seguinte
    var lastDrift = Pt(0.0, 0.0)
    var lastCol = -1
    for (q in 0 until numQ) {
      val col = q / geoGrade.linhasPorCol
      // Drift carries over only within a column. Each new column starts again from zero.
      if (col != lastCol) { lastDrift = Pt(0.0, 0.0); lastCol = col }
      val pdfPos = List(5) { i ->
        var p = bubblePdf(q, i, numQ)
        if (H != null) p = applyH(H, p.x, p.y)
        p
      }
      val snap = snapRow(lum, w, h, pdfPos, rPx, maxDx, maxDy, lastDrift.x, lastDrift.y)
      // deriva limitada a meia linha / meio passo
      val finalDX = max(-halfColX, min(halfColX, snap.x))
      val finalDY = max(-halfRowY, min(halfRowY, snap.y))
      val nearEdge = Math.abs(finalDY) >= halfRowY * 0.95 ||
          Math.abs(finalDX) >= halfColX * 0.95
      lastDrift = Pt(finalDX, finalDY)

      val scores = DoubleArray(5)
      for (i in 0 until 5) {
        scores[i] = bubbleDarkness(lum, w, h, pdfPos[i].x + finalDX, pdfPos[i].y + finalDY, bubblePx)
      }

      var best = 0
      // Strict > means a tie goes to the earlier alternative.
      for (i in 1 until 5) if (scores[i] > scores[best]) best = i

      // soma = mais escura − média das 2 mais claras; salto = mais escura − 2ª mais escura
      val srt = scores.sortedArray()
      val mediaClaras = (srt[0] + srt[1]) / 2.0
      val cb = scores[best]
    val soma = cb - mediaClaras
    val salto = cb - srt[3]              // 2º mais escuro
        // An answer needs all three: the darkest score at least 0.085 above the mean of the two
        // lightest, at least 0.12 on its own, and at least 0.050 above the second darkest.
        // Example: scores 0.05, 0.06, 0.30, 0.10, 0.08 give mean 0.055, soma 0.245 and salto 0.20,
        // so C is accepted and not doubtful.
        val accepted = soma >= 0.085 && cb >= 0.12 && salto >= 0.050
        // A doubt needs some contrast (soma ≥ 0.060) together with a rejection or a narrow margin.
        // A blank row with soma below 0.060 gets no answer and is flagged only when nearEdge.
        val suspicious = soma >= 0.060 && (!accepted || soma < 0.120 || salto < 0.070)
        if (accepted) answers[q] = ALT[best]

        if (nearEdge || suspicious) duvidas.add(q)
      }
    return Result(answers, listOf(tlD, trD, brD, blD), found, duvidas)
    }

    data class Result(val answers: List<String?>, val markers: List<Pt?>, val found: Int, val duvidas: List<Int> = emptyList())

    // ── Escuridão média amostrada num círculo de raio r ──
    private fun ringDarkness(g: FloatArray, w: Int, h: Int, cx: Double, cy: Double, r: Double, samples: Int): Double {
        var sum = 0.0; var count = 0
        for (i in 0 until samples) {
            val ang = 2.0 * PI * i / samples
            val x = Math.round(cx + r * cos(ang)).toInt(); val y = Math.round(cy + r * sin(ang)).toInt()
            // Samples outside the image are skipped. If all fall outside, the result is 0.
            if (x < 0 || y < 0 || x >= w || y >= h) continue
            sum += 1.0 - g[y * w + x] / 255.0; count++
        }
        return if (count > 0) sum / count else 0.0
    }

    private fun ringFit(g: FloatArray, w: Int, h: Int, cx: Double, cy: Double, r: Double, samples: Int): Double {
        val outer = ringDarkness(g, w, h, cx, cy, r * 1.8, samples)
        val inner = ringDarkness(g, w, h, cx, cy, r, samples)
        // Inner ring at r against outer ring at 1.8r. The 0.15 floor bounds the result when the
        // surroundings are already dark.
        return (inner - outer) / max(0.15, 1.0 - outer)
    }

    private fun rowFit(g: FloatArray, w: Int, h: Int, a: List<Pt>, r: Double, dx: Double, dy: Double, samples: Int): Double {
        var s = 0.0
        for (p in a) s += ringFit(g, w, h, p.x + dx, p.y + dy, r, samples)
        return s
    }

    /**
     * Busca em duas passadas (grossa e fina) o deslocamento da linha que maximiza o
     * contraste dos anéis das 5 bolhas; só troca o palpite se o ganho for claro.
     */
    private fun snapRow(g: FloatArray, w: Int, h: Int, anchors: List<Pt>, r: Double,
                        maxDx: Double, maxDy: Double, prevDx: Double, prevDy: Double): Pt {
        val baseFit = rowFit(g, w, h, anchors, r, prevDx, prevDy, 20)
        var bestDy = prevDy; var bestDx = prevDx; var bestFit = baseFit
        var passo = 3.0; var raioDy = maxDy; var raioDx = maxDx; var len = 12
        var cy = bestDy; var cx = bestDx
        // First pass: 3 px grid over ±maxDx/±maxDy around the previous drift, 12 samples per ring.
        // Second pass: 0.5 px grid over ±3 px around the first winner, 20 samples.
        repeat(2) {
            bestFit = rowFit(g, w, h, anchors, r, cx, cy, len)
            var dy = -raioDy
            while (dy <= raioDy + 1e-9) {
                var dx = -raioDx
                while (dx <= raioDx + 1e-9) {
                    val candX = cx + dx; val candY = cy + dy
                    val fit = rowFit(g, w, h, anchors, r, candX, candY, len)
                    if (fit > bestFit) { bestFit = fit; bestDy = candY; bestDx = candX }
                    dx += passo
                }
                dy += passo
            }
            passo = 0.5; raioDy = 3.0; raioDx = 3.0; len = 20; cy = bestDy; cx = bestDx
        }
        // Both passes compare with fewer or differently centred samples. The winner is re-scored
        // with 20 samples so it is measured the same way as baseFit.
        bestFit = rowFit(g, w, h, anchors, r, bestDx, bestDy, 20)
        // The 0.15 margin is summed over the 5 bubbles. A smaller gain keeps the previous drift,
        // so noise cannot pull the row away.
        return if (bestFit > baseFit + 0.15) Pt(bestDx, bestDy) else Pt(prevDx, prevDy)
    }

    /** Escuridão do disco da bolha (só a região, não a imagem inteira). */
    private fun bubbleDarkness(g: FloatArray, w: Int, h: Int, cx: Double, cy: Double, r: Double): Double {
        val r2 = r * r
        val y0 = max(0, floor(cy - r).toInt()); val y1 = min(h - 1, ceil(cy + r).toInt())
        val x0 = max(0, floor(cx - r).toInt()); val x1 = min(w - 1, ceil(cx + r).toInt())
        var sum = 0.0; var n = 0
        for (y in y0..y1) for (x in x0..x1) {
            val dx = x - cx; val dy = y - cy
            if (dx * dx + dy * dy <= r2) { sum += g[y * w + x]; n++ }
        }
        // The disc is clipped to the image; an empty disc scores 0.
        return if (n > 0) 1.0 - sum / n / 255.0 else 0.0
    }

    // Janela de busca de um marcador e o canto da imagem do qual ele deve ficar mais próximo.
    private data class Region(val x1: Int, val y1: Int, val x2: Int, val y2: Int, val cornerX: Int, val cornerY: Int, val id: String)

    private fun findMarker(g: FloatArray, w: Int, r: Region, minSize: Double, maxSize: Double,
                           avoid: RectD?, adaptive: Boolean): Pt? {
        val rw = r.x2 - r.x1; val rh = r.y2 - r.y1
        val lum = FloatArray(rw * rh)
        var minV = 255f; var maxV = 0f
        for (y in 0 until rh) for (x in 0 until rw) {
            val idx = (r.y1 + y) * w + (r.x1 + x)
            lum[y * rw + x] = g[idx]
            if (g[idx] < minV) minV = g[idx]
            if (g[idx] > maxV) maxV = g[idx]
        }
        // máscara: limiar global OU, no modo adaptativo, escuridão LOCAL
        // (tolera gradiente de luz ao redor dos marcadores)
        val mask = ByteArray(rw * rh)
        if (adaptive) {
            // marca onde luma < média da janela local − 11 (via imagem integral)
            val bw = rw + 1
            // The extra zero row and column let the window sum be four lookups without edge cases.
            val integral = DoubleArray((rh + 1) * bw)
            for (y in 1..rh) { var rs = 0.0; for (x in 1..rw) { rs += lum[(y - 1) * rw + (x - 1)]; integral[y * bw + x] = integral[(y - 1) * bw + x] + rs } }
            // Half-window at least 10 px, or 12% of the larger side. Example: a 550 px window
            // gives hb = 66, i.e. a 133 × 133 neighbourhood, clipped at the borders.
            val hb = max(10, Math.round(max(rw, rh) * 0.12).toInt())
            for (y in 0 until rh) for (x in 0 until rw) {
                val x1c = max(0, x - hb); val y1c = max(0, y - hb)
                val x2c = min(rw, x + hb + 1); val y2c = min(rh, y + hb + 1)
                val s = integral[y2c * bw + x2c] - integral[y1c * bw + x2c] - integral[y2c * bw + x1c] + integral[y1c * bw + x1c]
                val mean = s / ((x2c - x1c) * (y2c - y1c))
                if (lum[y * rw + x] < mean - 11.0) mask[y * rw + x] = 1
            }
        } else {
            // GLOBAL: abaixo de 22% da faixa [mín, máx] da janela
        val thr = minV + (maxV - minV) * 0.22f
        for (i in lum.indices) if (lum[i] < thr) mask[i] = 1 }

        // componentes conectados (4-vizinhança), índices achatados y*rw+x
        var best: Pt? = null; var bestD = Double.MAX_VALUE
        /**
         * Each pixel is marked visited before being pushed, so a stack of rw * rh entries cannot
         * overflow.
         */
        val visited = ByteArray(rw * rh); val stack = IntArray(rw * rh)
        for (start in 0 until rw * rh) {
            if (visited[start] == 1.toByte() || mask[start] == 0.toByte()) continue
            var top = 0; stack[top++] = start; visited[start] = 1
            var minX = start % rw; var maxX = start % rw; var minY = start / rw; var maxY = start / rw
            var area = 0; var sx = 0L; var sy = 0L
            while (top > 0) {
                val idx = stack[--top]; val y = idx / rw; val x = idx - y * rw
                area++; sx += x; sy += y
                if (x < minX) minX = x; if (x > maxX) maxX = x
                if (y < minY) minY = y; if (y > maxY) maxY = y
                if (x > 0 && mask[idx - 1] == 1.toByte() && visited[idx - 1] == 0.toByte()) { visited[idx - 1] = 1; stack[top++] = idx - 1 }
                if (x < rw - 1 && mask[idx + 1] == 1.toByte() && visited[idx + 1] == 0.toByte()) { visited[idx + 1] = 1; stack[top++] = idx + 1 }
                if (y > 0 && mask[idx - rw] == 1.toByte() && visited[idx - rw] == 0.toByte()) { visited[idx - rw] = 1; stack[top++] = idx - rw }
                if (y < rh - 1 && mask[idx + rw] == 1.toByte() && visited[idx + rw] == 0.toByte()) { visited[idx + rw] = 1; stack[top++] = idx + rw }
            }
            val wb = maxX - minX + 1; val hb = maxY - minY + 1
            val sideMax = max(wb, hb).toDouble()
            // Only roughly square, solid blobs survive: the longer bounding-box side must be
            // within the size limits, the aspect ratio within 0.6–1.6, and at least 70% of the box
            // filled.
            if (sideMax < minSize || sideMax > maxSize) continue
            val aspect = wb.toDouble() / hb
            if (aspect < 0.6 || aspect > 1.6) continue
            val fill = area.toDouble() / (wb * hb)
            if (fill < 0.7) continue
            val cxw = sx.toDouble() / area; val cyw = sy.toDouble() / area
            // rejeita componente cercado de muito preto (texto/sombra)
            val sz = Math.round(sideMax * 1.5).toInt().toDouble()
            var coreHits = 0
            for (ccy in max(0, Math.round(cyw - sz).toInt())..min(rh - 1, Math.round(cyw + sz).toInt()))
                for (ccx in max(0, Math.round(cxw - sz).toInt())..min(rw - 1, Math.round(cxw + sz).toInt()))
                    if (mask[ccy * rw + ccx] == 1.toByte()) coreHits++
            if (coreHits - area > area * 0.6) continue
            val fullX = r.x1 + cxw; val fullY = r.y1 + cyw
            if (avoid != null && fullX >= avoid.x1 && fullX <= avoid.x2 && fullY >= avoid.y1 && fullY <= avoid.y2) continue
            val d = (fullX - r.cornerX) * (fullX - r.cornerX) + (fullY - r.cornerY) * (fullY - r.cornerY)
            // Among the survivors, the one closest to this window's image corner wins.
            if (d < bestD) { bestD = d; best = Pt(fullX, fullY) }
        }
        return best
    }

    // Detecção dos 4 marcadores de canto: limiar global primeiro, adaptativo se falhar.
    // Retorna (quantidade encontrada, [TL, TR, BL, BR]).
    fun detectCorners(lum: FloatArray, w: Int, h: Int, exclude: RectD?): Pair<Int, Array<Pt?>> {
        val minDim = minOf(w, h)
        // Each window is 55% of the smaller side, so windows overlap when an image side is under
        // 110% of the smaller one. Example 1000 × 1500: BC = 550, marker side 5–70 px.
        val BC = (0.55 * minDim).toInt()
        val minSize = 0.005 * minDim
        val maxSize = 0.07 * minDim
        val regioes = listOf(
            Region(0, 0, BC, BC, 0, 0, "TL"),
            Region(w - BC, 0, w, BC, w, 0, "TR"),
            Region(0, h - BC, BC, h, 0, h, "BL"),
            Region(w - BC, h - BC, w, h, w, h, "BR")
        )
        val detected = arrayOfNulls<Pt>(4)
        var found = 0
        for ((i, r) in regioes.withIndex()) {
            var m = findMarker(lum, w, r, minSize, maxSize, exclude, false)
            // The adaptive threshold runs only when the global threshold finds nothing in that
            // window.
            if (m == null) m = findMarker(lum, w, r, minSize, maxSize, exclude, true)
            if (m != null) { found++; detected[i] = m }
        }
        return Pair(found, detected)
    }

    data class Pt(val x: Double, val y: Double)
    data class RectD(val x1: Double, val y1: Double, val x2: Double, val y2: Double)
}
