// Stand-in for the Valnozo backend and its sign-in, used only by the tests and the start class:
// an in-memory HTTP server on 127.0.0.1 with just the endpoints the app calls. Any non-blank
// account and password signs in; an account starting with "partner" is a partner.
package com.valnozo.stub

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val sessions = HashMap<String, Pair<String, String>>()
    private val replies = HashMap<String, JSONObject>()
    private val revisions = HashMap<String, Int>()
    private val projects = HashMap<String, Int>()
    val drafts = HashMap<String, JSONObject>()
    val serviceMessages = ArrayList<JSONObject>()
    val projectMessages = HashMap<Int, JSONArray>()
    val inbox = HashMap<String, JSONArray>()
    val referrals = ArrayList<JSONObject>()
    val applications = ArrayList<JSONObject>()
    private var nextId = 1
    private val catalog = JSONArray().also { services ->
        listOf("DE" to "德国", "FR" to "法国", "IT" to "意大利", "ES" to "西班牙", "NL" to "荷兰").forEach { (country, place) ->
            listOf("WORK" to "工作签证", "STUDY" to "留学签证", "VISIT" to "旅游签证").forEach { (kind, title) ->
                services.put(JSONObject().put("code", "$country-$kind").put("name", place + title))
            }
        }
    }
    val url get() = "http://127.0.0.1:${http.address.port}"

    init {
        http.createContext("/api/") { exchange ->
            val (status, reply) = try {
                val body = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" })
                val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
                synchronized(this) { route(exchange.requestMethod, exchange.requestURI.path.removePrefix("/api/").split("/"), sessions[token], body) }
            } catch (e: Exception) {
                400 to fail()
            }
            val bytes = reply.toString().toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun ok() = JSONObject().put("ok", true)
    private fun fail() = JSONObject().put("ok", false)
    private fun now() = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(Instant.now())
    private fun receipt(body: JSONObject, revision: Int) =
        ok().put("already", false).put("requestId", body.optString("requestId")).put("hash", body.optString("hash")).put("revision", revision)

    private fun route(method: String, path: List<String>, session: Pair<String, String>?, body: JSONObject): Pair<Int, JSONObject> {
        if (path[0] == "login") {
            val account = body.optString("account")
            if (account.isBlank() || body.optString("password").isBlank()) return 401 to fail()
            val owner = MessageDigest.getInstance("MD5").digest(account.toByteArray()).joinToString("") { "%02x".format(it) }
            val role = if (account.startsWith("partner")) "合作伙伴" else "客户"
            val token = UUID.randomUUID().toString()
            sessions[token] = role to owner
            return 200 to ok().put("token", token).put("role", role).put("owner", owner)
        }
        val (role, owner) = session ?: return 401 to fail()
        val memo = "$owner $method ${path.joinToString("/")} ${body.optString("requestId")}"
        if (body.optString("requestId").isNotEmpty()) replies[memo]?.let { return 200 to JSONObject(it.toString()).put("already", true) }
        val needed = when (path[0]) { "catalog", "forms" -> role; "partner" -> "合作伙伴"; else -> "客户" }
        if (role != needed) return 403 to fail()
        val project = projects.getOrPut(owner) { nextId++ }
        val reply = when ("$method ${path[0]} ${path.size}") {
            "GET catalog 1" -> ok().put("services", catalog)
            "GET forms 2" -> form()
            "GET applications 2" -> ok().put("service", JSONObject().put("code", path[1])).put("materialData", JSONObject())
                .put("files", JSONArray()).put("stagingBlocked", false).put("revision", revisions["$owner|${path[1]}"] ?: 0)
            "PUT applications 3" -> {
                drafts["$owner|${path[1]}"] = body
                receipt(body, revisions.merge("$owner|${path[1]}", 1, Int::plus)!!)
            }
            "POST services 3" -> receipt(body, serviceMessages.apply { add(body.put("code", path[1])) }.size)
            "GET projects 1" -> ok().put("projects", JSONArray().put(
                JSONObject("""{"title":"德国工作签证办理","status":"材料审核中","progress":40,"next_step":"请补充护照扫描件","service":"DE-WORK"}""").put("id", project)
            ))
            "GET projects 3", "POST projects 3" -> {
                if (path[1].toIntOrNull() != project) return 403 to fail()
                val messages = projectMessages.getOrPut(project) { JSONArray() }
                if (method == "GET") ok().put("messages", messages) else {
                    val message = JSONObject().put("id", nextId++).put("created_at", now()).put("text", body.optString("text")).put("from", "customer")
                    ok().put("message", message.also { messages.put(it) })
                }
            }
            "GET partner 2", "POST partner 2" -> when (path[1]) {
                "inbox" -> {
                    val messages = inbox.getOrPut(owner) { JSONArray() }
                    if (method == "POST") messages.put(JSONObject().put("id", nextId++).put("created_at", now()).put("text", body.optString("text")).put("from", "partner"))
                    ok().put("messages", messages)
                }
                "referrals" -> ok().put("status", "new").also { referrals.add(body) }
                "application" -> ok().put("status", "pending_review").also { applications.add(body) }
                else -> return 404 to fail()
            }
            else -> return 404 to fail()
        }
        if (body.optString("requestId").isNotEmpty()) replies[memo] = reply
        return 200 to reply
    }

    private fun form() = JSONObject(
        """{"ok":true,"materials":[{"key":"passport","title":"护照信息","fields":[{"key":"number","label":"护照号码"},{"key":"expiry","label":"有效期至"}]},
        {"key":"application","title":"申请信息","fields":[{"key":"purpose","label":"申请类别","options":[{"id":"first","label":"首次申请"},{"id":"renewal","label":"续签"}]},
        {"key":"employer","label":"雇主名称"},{"key":"note","label":"补充说明","required":false}]}],"assistance":{"fields":["field_assist:application::employer"],"materials":[]}}"""
    )
}
