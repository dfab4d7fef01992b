/*
 * Fetches the corrected-exam history and rebuilds the given container with one itemHistorico row
 * per entry, a grey placeholder when the list is empty, or a red message with the exception text
 * when anything throws.
 */
package br.ia.scanprovanativo

import android.graphics.Color
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

suspend fun MainActivity.carregarHistorico(cont: LinearLayout) {
    try {
        // The request runs on the IO dispatcher, and the view changes after it resume on the
        // calling coroutine's context.
        val j = withContext(Dispatchers.IO) { Api.get("/scan/historico") }
        val list = j.optJSONArray("correcoes") ?: JSONArray()
        cont.removeAllViews()
        if (list.length() == 0) {
            cont.addView(TextView(this).apply {
                text = "Nenhuma prova corrigida ainda."
                setTextColor(Color.parseColor("#9CA3AF"))
                setPadding(0, 32, 0, 0)
            })
        } else {
            for (i in 0 until list.length()) cont.addView(itemHistorico(list.getJSONObject(i)))
        }
    } catch (e: Exception) {
        // The container is cleared again because a failure partway through the loop can leave some
        // rows already added.
        cont.removeAllViews()
        cont.addView(TextView(this).apply {
            text = e.message
            setTextColor(Color.parseColor("#EF4444"))
        })
    }
}
