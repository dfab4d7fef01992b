/*
 * Fetches one cartao's JSON by id through the shared Api GET helper.
 */
package br.ia.scanprovanativo

import org.json.JSONObject

fun fetchCartao(id: String): JSONObject =
    Api.get("/scan/cartao/$id")
