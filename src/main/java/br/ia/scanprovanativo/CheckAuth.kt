/*
 * Returns true once /auth/me returns; it never returns false.
 */
package br.ia.scanprovanativo

fun checkAuth(): Boolean {
    Api.get("/auth/me"); return true
}
