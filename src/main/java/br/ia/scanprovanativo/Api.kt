package br.ia.scanprovanativo

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Every request of the app: JSON over HTTP to the server whose address the setting scanprova.api
 * gives (this machine by default), with the session token as a Bearer header whenever one is set.
 */
object Api {
    var token: String? = null
    /** Sent as prof_id with the class and student lists when set. */
    var ownerProfId: String? = null

    class ApiException(val code: Int, message: String) : Exception(message)

    fun get(path: String): JSONObject = request("GET", path, null, true)

    /** auth says whether the session token goes with the request. */
    fun post(path: String, body: JSONObject, auth: Boolean = true): JSONObject = request("POST", path, body, auth)

    private fun request(method: String, path: String, body: JSONObject?, auth: Boolean): JSONObject {
        val base = System.getProperty("scanprova.api", "http://localhost:8080")
        val c = URL(base + path).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            val tok = token
            if (auth && tok != null) c.setRequestProperty("Authorization", "Bearer $tok")
            if (body != null) {
                c.doOutput = true
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                c.outputStream.use { it.write(body.toString().toByteArray()) }
            }
            val code = c.responseCode
            val text = (if (code in 200..299) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            val json = if (text.isNullOrBlank()) JSONObject() else JSONObject(text)
            if (code !in 200..299) throw ApiException(code, json.optString("erro", "Erro $code"))
            return json
        } finally {
            c.disconnect()
        }
    }
}
