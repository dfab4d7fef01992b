/*
 * Blocking call that returns (id, nome) pairs for turmaId; a missing array gives an empty list,
 * and a missing name gives an empty string.
 */
package br.ia.scanprovanativo

import org.json.JSONArray

fun fetchAlunos(turmaId: String): List<Pair<String, String>> {
    val arr = Api.get("/alunos?turma_id=$turmaId").optJSONArray("alunos") ?: JSONArray()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        o.getString("id") to o.optString("nome")
    }
}
