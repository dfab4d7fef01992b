/*
 * Exchanges a token for a new token and name, using Professor only when no user object is
 * returned.
 */
package br.ia.scanprovanativo

import org.json.JSONObject

fun fetchLoginToken(token: String): Pair<String, String> {
    val res = Api.post("/auth/token-login", JSONObject().put("token", token))
    val nome = res.optJSONObject("user")?.optString("name") ?: "Professor"
    return Pair(res.getString("token"), nome)
}
