/*
 * Posts the answers for the scanned card to its correction endpoint, then hides the loader and
 * shows the result, or shows a toast on any failure.
 */
package br.ia.scanprovanativo

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun MainActivity.enviarCorrecao(c: JSONObject) {
    try {
        val cartaoId = c.getJSONObject("cartao").getString("id")
        val body = JSONObject().apply {
            // Unanswered entries become JSON null, so every answer keeps its index in the array.
            put("respostas", JSONArray().apply { respostas.forEach { put(it ?: JSONObject.NULL) } })
            // aluno_id is included only when a student has been linked.
            alunoVinculadoId?.let { put("aluno_id", it) }
        }
        val res = withContext(Dispatchers.IO) { Api.post("/scan/cartao/$cartaoId/corrigir", body, true) }
        loadingOff(); mostrarResultado(res)
    } catch (e: Exception) { loadingOff(); toast(e.message ?: "Falha ao corrigir") }
}
