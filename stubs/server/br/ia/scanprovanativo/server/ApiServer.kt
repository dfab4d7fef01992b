/*
 * Stand-in for the app's API server, which is not part of this project: it serves the API that the
 * app's requests imply from the data file stubs/server/dados.json (accounts of the new login and
 * legacy-only ones, professors' classes and students, exams with their answer keys and maximum
 * grade, cards with a student and blank ones). Sessions are random tokens checked on every request
 * but the logins; corrections are graded against the key, and the saved ones are kept newest first
 * for the history. It listens on this machine's loopback only; port 0 takes a free one.
 */
package br.ia.scanprovanativo.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ApiServer(dados: File = File("stubs/server/dados.json"), port: Int = 0) {
    private val db = JSONObject(dados.readText())
    private val sessoes = ConcurrentHashMap<String, JSONObject>()
    /** Saved corrections, newest first, each with the professor whose session sent it. */
    private val salvas = mutableListOf<Pair<String, JSONObject>>()
    private val random = SecureRandom()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = http.address.port

    init { http.createContext("/") { responder(it) } }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private class Erro(val status: Int, msg: String) : Exception(msg)

    private fun responder(ex: HttpExchange) {
        val (status, json) = try {
            200 to rota(ex)
        } catch (e: Erro) {
            e.status to JSONObject().put("erro", e.message)
        } catch (e: JSONException) {
            400 to JSONObject().put("erro", "Pedido inválido")
        }
        val bytes = json.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    @Synchronized
    private fun rota(ex: HttpExchange): JSONObject {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val body = if (post) JSONObject(ex.requestBody.bufferedReader().readText()) else JSONObject()
        if (post) when (path) {
            "/auth/login" -> {
                val conta = conta("contas", body.optString("email"), body.optString("password"))
                    ?: throw Erro(401, "E-mail ou senha incorretos")
                return JSONObject().put("sucesso", true).put("token", novaSessao(conta))
                    .put("user", JSONObject().put("name", conta.getString("nome")))
            }
            "/professor/conectar" -> {
                val conta = conta("contas_legado", body.optString("email"), body.optString("senha"))
                    ?: return JSONObject().put("sucesso", false).put("erro", "Usuário ou senha incorretos")
                return JSONObject().put("sucesso", true).put("token", novaSessao(conta))
                    .put("professor", JSONObject().put("nome", conta.getString("nome")))
            }
            "/auth/token-login" -> {
                val conta = sessoes[body.optString("token")] ?: throw Erro(401, "Token inválido ou expirado")
                return JSONObject().put("token", novaSessao(conta)).put("user", JSONObject().put("name", conta.getString("nome")))
            }
        }
        val conta = sessoes[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: throw Erro(401, "Sessão expirada: entre de novo")
        val query = (ex.requestURI.rawQuery ?: "").split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val professor = query["prof_id"] ?: conta.getString("professor")
        return when {
            !post && path == "/auth/me" -> JSONObject().put("user", JSONObject().put("name", conta.getString("nome")))
            !post && path.startsWith("/scan/cartao/") -> cartao(path.removePrefix("/scan/cartao/"))
            post && path == "/scan/corrigir" -> corrigir(conta.getString("professor"), body)
            !post && path == "/scan/corrigidos" -> {
                val limite = query["limite"]?.toIntOrNull() ?: 20
                val pagina = query["pagina"]?.toIntOrNull() ?: 1
                val minhas = salvas.filter { it.first == conta.getString("professor") }.map { it.second }
                JSONObject().put("corrigidos", JSONArray(minhas.drop((pagina - 1) * limite).take(limite)))
            }
            !post && path == "/turmas" -> JSONObject().put("turmas",
                JSONArray(turmas().filter { it.getString("professor") == professor }.map { idNome(it) }))
            !post && path.startsWith("/alunos/") -> {
                val turma = turmas().firstOrNull { it.getString("id") == path.removePrefix("/alunos/") && it.getString("professor") == professor }
                    ?: throw Erro(404, "Turma não encontrada")
                JSONObject().put("alunos", turma.getJSONArray("alunos"))
            }
            else -> throw Erro(404, "Rota desconhecida")
        }
    }

    private fun objetos(a: JSONArray) = List(a.length()) { a.getJSONObject(it) }
    private fun lista(nome: String) = objetos(db.getJSONArray(nome))
    private fun turmas() = lista("turmas")
    private fun idNome(o: JSONObject) = JSONObject().put("id", o.getString("id")).put("nome", o.getString("nome"))

    private fun conta(tipo: String, email: String, senha: String) =
        lista(tipo).firstOrNull { it.getString("email") == email && it.getString("senha") == senha }

    private fun novaSessao(conta: JSONObject): String {
        val token = ByteArray(24).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sessoes[token] = conta
        return token
    }

    private fun aluno(id: String) = turmas().firstNotNullOfOrNull { t ->
        objetos(t.getJSONArray("alunos")).firstOrNull { it.getString("id") == id }?.let { it to t }
    }

    private fun cartao(id: String): JSONObject {
        val c = lista("cartoes").firstOrNull { it.getString("id") == id } ?: throw Erro(404, "Cartão não encontrado")
        val prova = lista("provas").first { it.getString("id") == c.getString("prova") }
        val aluno = c.optString("aluno").takeIf { it.isNotEmpty() }?.let { aluno(it) }
        val turma = aluno?.second ?: turmas().first { it.getString("id") == prova.getString("turma") }
        return JSONObject()
            .put("cartao", JSONObject().put("id", id).put("sem_aluno", aluno == null))
            .put("prova", JSONObject().put("id", prova.getString("id")).put("titulo", prova.getString("titulo"))
                .put("num_questoes", prova.getString("gabarito").length))
            .putOpt("aluno", aluno?.let { idNome(it.first) })
            .put("turma", idNome(turma))
    }

    private fun corrigir(professor: String, body: JSONObject): JSONObject {
        val dados = cartao(body.getString("id_cartao"))
        val prova = lista("provas").first { it.getString("id") == dados.getJSONObject("prova").getString("id") }
        if (body.getString("id_prova") != prova.getString("id")) throw Erro(400, "A prova não é a deste cartão")
        val gabarito = prova.getString("gabarito")
        val respostas = body.getJSONArray("respostas")
        val acertos = gabarito.indices.count { it < respostas.length() && respostas.getString(it) == gabarito[it].toString() }
        val maxima = prova.getDouble("nota_maxima")
        val nota = Math.round(acertos * maxima / gabarito.length * 100) / 100.0
        // The card's own student, else the one the teacher linked; with neither, nothing is saved.
        val aluno = dados.optJSONObject("aluno")
            ?: body.optString("id_aluno").takeIf { it.isNotEmpty() }?.let { id ->
                idNome(aluno(id)?.first ?: throw Erro(404, "Aluno não encontrado"))
            }
        if (aluno != null) salvas.add(0, professor to JSONObject().put("aluno", aluno.getString("nome"))
            .put("prova", prova.getString("titulo")).put("acertos", acertos).put("num_questoes", gabarito.length)
            .put("nota", nota).put("nota_maxima", maxima))
        return JSONObject().put("acertos", acertos).put("total", gabarito.length).put("nota", nota)
            .put("nota_maxima", maxima).putOpt("aluno", aluno?.getString("nome")).put("salvo", aluno != null)
    }
}
