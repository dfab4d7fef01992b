/*
 * Blocking call that returns (id, nome) pairs from /turmas; it is empty when the array is absent,
 * and an entry without an id throws.
 */
package br.ia.scanprovanativo

import org.json.JSONArray

fun fetchTurmas(): List<Pair<String, String>> {
    val arr = Api.get("/turmas").optJSONArray("turmas") ?: JSONArray()
    return (0 until arr.length()).map {
        val o = arr.getJSONObject(it)
        o.getString("id") to o.optString("nome")
    }
}
