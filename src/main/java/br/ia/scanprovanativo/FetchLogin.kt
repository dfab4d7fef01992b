/*
 * Logs in with email and password and returns a token and display name, trying the auth endpoint
 * first and then the professor endpoint.
 */
package br.ia.scanprovanativo

import org.json.JSONObject

fun fetchLogin(usuario: String, senha: String): Pair<String, String> {
    // Only the request itself may fail silently; the legacy professor endpoint is the fallback
    val auth = try {
        Api.post("/auth/login", JSONObject().put("email", usuario).put("password", senha))
    } catch (_: Exception) {
        null
    }
    // Anything short of sucesso plus token plus user falls through to the fallback; the name
    // defaults to usuario.
    if (auth != null && auth.optBoolean("sucesso") && auth.has("token") && auth.optJSONObject("user") != null) {
        return Pair(auth.getString("token"), auth.getJSONObject("user").optString("name", usuario))
    }
    // This call is not wrapped, so its Api failures reach the caller.
    val res = Api.post("/professor/conectar", JSONObject().put("email", usuario).put("senha", senha))
    val prof = res.optJSONObject("professor")
    // A missing field becomes a 401 carrying the server's erro text or a default message.
    if (!res.optBoolean("sucesso") || prof == null || !res.has("token")) {
        throw Api.ApiException(401, res.optString("erro", "Usuário ou senha do SIGEduc incorretos"))
    }
    return Pair(res.getString("token"), prof.optString("nome", usuario))
}
