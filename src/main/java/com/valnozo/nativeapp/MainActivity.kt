/*
 * Builds a one-screen client entirely in code: a navigation strip swaps a shared content column
 * among the service catalog, form drafts, guided filling, customer projects with chat, and a
 * partner workspace. Every server call goes through request, which does HTTP on a background
 * thread and returns status and JSON on the UI thread. Replies issued under an older session
 * generation are dropped. Each screen keeps its state in AtomicReference holders, which it shares
 * with callable listener classes that call the companion functions.
 */
package com.valnozo.nativeapp

import android.app.Activity
import android.content.SharedPreferences
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.valnozo.nativeapp.MobileDraftSyncRules.Outcome
import com.valnozo.nativeapp.OfficialApplicationGate.Decision
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.LinkedHashMap
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Local cache for catalog, forms, drafts, unsent messages and queued chat items; session
     * rescopes it to the signed-in owner.
     */
    lateinit var store: LocalStore
    /**
     * Read for the server base URL under "server", which request prefixes to every path.
     */
    lateinit var prefs: SharedPreferences
    /**
     * The swappable screen area: show replaces all of its children, while openChat keeps only the
     * first child.
     */
    lateinit var content: LinearLayout
    lateinit var status: TextView
    /**
     * Recreated by each showDraft and rewritten by saveDraftLocally, so a draft page must have
     * been drawn before saveDraftLocally runs.
     */
    lateinit var summary: TextView
    private lateinit var authButton: Button
    var token: String? = null
    var role: String? = null
    var owner = "anon"
    /**
     * Incremented on every session change; request captures it at call time so that replies
     * arriving after sign-in or sign-out can be discarded.
     */
    var generation = 0L
    /**
     * The last catalog shown, either fresh from the server or from the cache; catalogUpdate
     * filters it.
     */
    var catalog = JSONArray()
    /**
     * The form currently drawn; formFields and openGuided read it, so guided filling works on
     * whichever form was last shown.
     */
    var schema = JSONObject()
    var serviceCode = ""
    var serviceName = ""
    /**
     * The index of the material page shown by showDraft; it is clamped there before use.
     */
    var stage = 0
    /**
     * A nanoTime marker for the open chat; callbacks carrying an older marker are ignored, so a
     * chat that was left cannot redraw the one now open.
     */
    var chatStartedAt = 0L
    var chatMessages = JSONArray()
    /**
     * Re-read on every access, so layout choices follow the current configuration width in dp.
     */
    private val width get() = resources.configuration.screenWidthDp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = LocalStore(this)
        prefs = getSharedPreferences("valnozo", MODE_PRIVATE)
        val side = ResponsiveRules.sideNavigation(width)
        authButton = button("登录") { if (token == null) openSignIn() else signOut() }
        // With side navigation the buttons stack vertically; otherwise they form a row.
        val nav = stack(if (side) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL, button("服务目录") { openCatalog() }, button("我的项目") { openProjects() }, button("合作伙伴") { openPartner() }, authButton)
        content = column()
        status = TextView(this).apply { text = "请从导航选择服务目录、我的项目或合作伙伴" }
        // The body orientation is the opposite of the navigation's: side mode puts the nav column
        // left of the content, otherwise the nav row sits above it.
        val body = stack(if (side) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL, nav, column(status, ScrollView(this).apply { addView(content) }))
        setContentView(column(TextView(this).apply { text = getString(R.string.app_name); textSize = 24f }, body))
    }

    /**
     * Small view builders used by every screen; show clears content before adding, so each screen
     * fully replaces the previous one.
     */
    fun stack(orientation: Int, vararg views: View) = LinearLayout(this).apply { this.orientation = orientation; views.forEach(::addView) }
    fun column(vararg views: View) = stack(LinearLayout.VERTICAL, *views)
    fun button(label: String, action: () -> Unit) = Button(this).apply { text = label; setOnClickListener { action() } }
    fun input(hint: String) = EditText(this).apply { this.hint = hint }
    fun label(text: String) = TextView(this).apply { this.text = text }
    fun show(vararg views: View) = content.run { removeAllViews(); views.forEach(::addView) }
    fun say(text: String) { status.text = text }

    /**
     * Runs one HTTP call off the UI thread and reports (status, JSON) back on the UI thread. Any
     * exception, including a connect failure, a timeout or a body that is not JSON, becomes status
     * 0 with an empty object, so callers treat 0 as offline. The token and generation are read
     * before the thread starts, so the request keeps the identity it was issued under.
     */
    fun request(method: String, path: String, body: JSONObject?, done: (Int, JSONObject) -> Unit) {
        val requestGeneration = generation
        val auth = token
        // The path is appended with no separator, so every path must begin with "/", as all
        // callers' paths do.
        val url = prefs.getString("server", "http://127.0.0.1:8080") + path
        Thread {
            val (code, reply) = try {
                val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = method
                    connectTimeout = 5000
                    readTimeout = 10000
                    auth?.let { setRequestProperty("Authorization", "Bearer $it") }
                    // doOutput has to be set before outputStream is opened; the body is then
                    // written as UTF-8 JSON text, which is the default of Kotlin's toByteArray.
                    if (body != null) doOutput = true
                    body?.let { b -> outputStream.use { it.write(b.toString().toByteArray()) } }
                }
                val code = connection.responseCode
                // Status codes of 400 and above read errorStream instead of inputStream, so error
                // replies are parsed as JSON too.
                code to JSONObject(NetworkSafetyRules.readBounded(if (code < 400) connection.inputStream else connection.errorStream))
            } catch (e: Exception) {
                0 to JSONObject()
            }
            runOnUiThread {
                // The stale check runs first, so a late reply from an earlier session can neither
                // sign out the new one nor reach its callback.
                if (NetworkSafetyRules.shouldDiscardResponse(requestGeneration, generation)) return@runOnUiThread
                // Signing out happens before done runs, so the callback already sees a cleared
                // token and a new generation.
                if (NetworkSafetyRules.invalidatesSession(code)) signOut()
                done(code, reply)
            }
        }.start()
    }

    fun openSignIn() {
        val account = input("账号")
        val password = input("密码").apply { inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
        show(account, password, button("登录") {
            // Blank account or password stops before any network call.
            if (account.text.isBlank() || password.text.isBlank()) return@button say("请输入账号和密码")
            request("POST", "/api/login", JSONObject().put("account", account.text.toString()).put("password", password.text.toString())) { code, r ->
                if (code != 200) return@request say("登录失败，请检查账号和密码")
                session(r.getString("token"), r.getString("role"), r.getString("owner"))
                say("已登录（${role}）")
            }
        })
    }

    /**
     * Replaces token, role and owner together, rescopes the store to the new owner, bumps
     * generation so in-flight replies are discarded, and empties the content area.
     */
    fun session(token: String?, role: String?, owner: String) {
        this.token = token
        this.role = role
        this.owner = owner
        store.setScope(owner)
        generation++
        authButton.text = if (token == null) "登录" else "退出"
        show()
    }

    fun signOut() {
        session(null, null, "anon")
        say("已退出登录")
    }

    /**
     * On 200, the fresh services array is cached under "catalog"; on any other status the cached
     * copy is used. With neither, an error is shown. For example, offline with a cache, status 0
     * falls back to the cached text and shows the offline notice.
     */
    fun openCatalog() = request("GET", "/api/catalog", null) { code, r ->
        val cached = if (code == 200) r.getJSONArray("services").toString().also { store.put("catalog", it) } else store.get("catalog")
        cached ?: return@request say("无法加载服务目录，请登录并联网后重试")
        if (code != 200) say("离线：显示已缓存的服务目录")
        catalog = JSONArray(cached)
        val columns = ResponsiveRules.catalogColumns(width)
        val pageSize = ResponsiveRules.pageSize(width)
        val results = GridLayout(this)
        // shown and lastQuery are shared by the search watcher and the More button, so paging
        // continues from the grid they last built.
        val shown = AtomicReference<Int>(0)
        val lastQuery = AtomicReference<String>("")
        val more = Button(this).apply { text = "更多" }
        more.setOnClickListener(CatalogMoreClick(lastQuery, results, shown, this, pageSize, columns, more))
        val search = input("搜索服务代码或名称")
        search.addTextChangedListener(CatalogSearchWatcher(results, shown, lastQuery, this, pageSize, columns, more))
        show(search, results, more)
        // The first render uses an empty query, which every entry matches because contains("") is
        // true.
        catalogUpdate(results, shown, lastQuery, this, pageSize, columns, more, "")
    }

    /**
     * Resets stage to 0, so each opened form starts at its first material page.
     */
    fun openDraft(code: String, name: String) {
        serviceCode = code
        serviceName = name
        stage = 0
        request("GET", "/api/forms/$code", null) { status, r ->
            val materials = r.optJSONArray("materials").list().map { it as JSONObject }
            // The server text is used only when it is 200 and ok; otherwise the cached "form|code"
            // copy is used.
            val text = if (status == 200 && r.optBoolean("ok")) r.toString() else store.get("form|$code")
            text ?: return@request say("无法加载 $name 的表单，请联网后重试")
            val personal = materials.any { m -> m.optJSONArray("fields").list().any { (it as JSONObject).optBoolean("personal") } }
            // Caching is decided by canCacheSchema from the material count, the count of distinct
            // material keys and whether any field is personal; for example, keys a, a, b give 3
            // and 2.
            if (status == 200 && FormSyncRules.canCacheSchema(code, materials.size, materials.map { it.optString("key") }.toSet().size, personal)) store.put("form|$code", text)
            showDraft(code, name, text)
        }
    }

    /**
     * Draws one material page of the form text. All field listeners mutate the same values object
     * that is saved locally and sent to the server.
     */
    fun showDraft(code: String, name: String, text: String) {
        schema = JSONObject(text)
        // schemaId is a fingerprint of the exact form text, so a changed form yields a different
        // id in the saved draft.
        val schemaId = OfficialDraftRules.fingerprint(text)
        val draftKey = "draft|$code"
        val values = store.get(draftKey)?.let { JSONObject(it).optJSONObject("values") } ?: JSONObject()
        val assistance = schema.optJSONObject("assistance") ?: JSONObject()
        val materials = schema.optJSONArray("materials").list().map { it as JSONObject }
        // The clamped stage is written back, so a later Previous or Next steps from the value
        // actually shown.
        stage = ResponsiveRules.clampStage(stage, materials.size)
        val material = materials.getOrNull(stage) ?: return say("表单没有材料")
        val views = mutableListOf<View>(label("$name · ${material.optString("title")}（${stage + 1}/${materials.size}）"))
        material.optJSONArray("fields").list().forEach { field ->
            field as JSONObject
            // Built by the same OfficialDraftRules.fieldId call used by openGuided and
            // advanceGuidedStep, so draft values and guided answers share keys.
            val fieldId = OfficialDraftRules.fieldId(material.getString("key"), field.getString("key"))
            views += label(field.optString("label"))
            val options = field.optJSONArray("options").list().map { it as JSONObject }
            views += if (options.isNotEmpty()) {
                val ids = ArrayList(options.map { it.getString("id") })
                Spinner(this).apply {
                    adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, options.map { it.getString("label") })
                    // indexOf gives -1 when no stored id matches, and coercion shows the first
                    // option. With ids [a, b, c], stored "b" selects 1 and nothing stored selects
                    // 0.
                    setSelection(ids.indexOf(values.optString(fieldId)).coerceAtLeast(0))
                    onItemSelectedListener = DraftOptionSelected(values, fieldId, ids, this@MainActivity, draftKey, code, name, schemaId, assistance)
                }
            } else input(field.optString("label")).apply {
                setText(values.optString(fieldId))
                addTextChangedListener(DraftTextWatcher(values, fieldId, this@MainActivity, draftKey, code, name, schemaId, assistance))
            }
        }
        summary = TextView(this)
        // Prefilled from the stored unsent message for this service; TextView shows empty text
        // when setText receives null.
        val message = input("给 Acme 的消息").apply { setText(store.get("message|$code")) }
        // Each call gives a fresh null holder, so the pending request id and hash for messages
        // last only as long as this drawn page.
        val none = { AtomicReference<String?>(null) }
        views += listOf(
            summary,
            button("上一步") { stage--; showDraft(code, name, text) },
            button("下一步") { stage++; showDraft(code, name, text) },
            button("保存到服务器", DraftSaveClick(this, draftKey, code, name, schemaId, values, assistance)),
            button("引导填写") { openGuided(code, name) },
            message,
            button("发送消息", ServiceMessageSend(AtomicReference(false), AtomicReference(false), message, status, this, none(), none(), "message|$code"))
        )
        show(*views.toTypedArray())
        // Runs after summary is assigned above, because saveDraftLocally writes into it; it also
        // stores the draft record each time a page is drawn.
        saveDraftLocally(this, draftKey, code, name, schemaId, values, assistance)
    }

    /**
     * Flattens every material's fields in the current schema into (raw field JSON, Field) pairs in
     * page order; required defaults to true when absent.
     */
    internal fun formFields() = schema.optJSONArray("materials").list().flatMap { m ->
        m as JSONObject
        m.optJSONArray("fields").list().map { (it as JSONObject) to GuidedFormRules.Field(m.getString("key"), it.getString("key"), it.optBoolean("required", true)) }
    }

    fun openGuided(code: String, name: String) {
        val values = store.get("draft|$code")?.let { JSONObject(it).optJSONObject("values") } ?: JSONObject()
        val assistance = schema.optJSONObject("assistance") ?: JSONObject()
        // Keeps only fields that GuidedFormRules.state judges MISSING from the stored value and
        // from whether the field or its whole material is listed under assistance.
        val missing = formFields().filter { (_, f) ->
            GuidedFormRules.state(
                values.optString(OfficialDraftRules.fieldId(f.materialKey, f.fieldKey)),
                GuidedFormRules.assistanceId(f.materialKey, f.fieldKey) in assistance.optJSONArray("fields").list(),
                f.materialKey in assistance.optJSONArray("materials").list(),
                f.required
            ) == GuidedFormRules.State.MISSING
        }
        if (missing.isEmpty()) return say("没有待填写的必填项")
        val fieldIds = missing.map { (_, f) -> OfficialDraftRules.fieldId(f.materialKey, f.fieldKey) }
        val answers = LinkedHashMap<String, String>()
        val step = AtomicReference<Int>(0)
        val done = AtomicReference<Boolean>(false)
        // Declared first so that the lambda can hand itself to GuidedStepAdvance and be called
        // again for the next question.
        lateinit var next: () -> Unit
        next = {
            val index = step.get()
            val answer = input(missing[index].first.optString("label"))
            val submit = GuidedAnswerSubmit(answers, fieldIds[index], answer, status, fieldIds, done, code, name, this)
            val advance = GuidedStepAdvance(next, step, this, code, name, fieldIds, answers, done)
            show(label("$name · 引导填写 ${index + 1}/${fieldIds.size}"), answer, button("确定") { submit(); advance() })
        }
        next()
    }

    fun openProjects() {
        // Only the customer role "客户" may list projects.
        if (role != "客户") return say("请以客户身份登录后查看项目")
        val requestRole = role
        val requestGeneration = generation
        request("GET", "/api/projects", null) { code, r ->
            if (!CustomerProjectRules.mayShowResponse(requestRole, requestGeneration, role, generation)) return@request
            if (code != 200) return@request say("无法加载项目，请稍后重试")
            val rows = r.optJSONArray("projects").list().mapIndexed { index, project ->
                project as JSONObject
                label(
                    "${CustomerProjectRules.title(project.optString("title"))} · ${CustomerProjectRules.status(project.optString("status"))} · " +
                        "${CustomerProjectRules.progress(project.optInt("progress"))}%\n${CustomerProjectRules.nextStep(project.optString("next_step"))}"
                ).apply { setOnClickListener(ProjectRowClick(project, index, chatKey(project.optInt("id")), prefs, "project", this@MainActivity, project.optString("id"))) }
            }
            // Rows are wrapped in one column, which selectProject relies on as the row's parent,
            // with child positions equal to the indexes.
            show(column(*rows.toTypedArray()))
        }
    }

    /**
     * A prefix under which a project's queued messages are stored, with local ids appended. The
     * trailing separator keeps project 1 ("chat|1|") apart from project 12 ("chat|12|").
     */
    fun chatKey(projectId: Int) = "chat|$projectId|"

    fun openChat(project: JSONObject, key: String) {
        // A new marker makes callbacks from any previously opened chat stale.
        chatStartedAt = System.nanoTime()
        chatMessages = JSONArray()
        val id = project.optInt("id")
        val title = label(CustomerProjectRules.title(project.optString("title")))
        val container = column()
        val message = input("输入消息")
        val send = ProjectMessageSend(message, AtomicReference(false), status, this, id, chatStartedAt, AtomicReference(project), title, container)
        // Keeps the first child of content, the project list, and replaces everything after it
        // with the chat views.
        content.removeViews(1, content.childCount - 1)
        listOf(title, container, message, button("发送", send), button("刷新") { refreshLiveChat(id, chatStartedAt, container) }).forEach(content::addView)
        say("会话：${store.keys(key).size} 条本机消息")
        refreshLiveChat(id, chatStartedAt, container)
    }

    /**
     * Draws at once from the current state, then again when the server replies. A reply for an
     * older chat is ignored, and a failed reply keeps the previous server messages.
     */
    fun refreshLiveChat(projectId: Int, startedAt: Long, container: LinearLayout) {
        drawChat(projectId, container)
        request("GET", "/api/projects/$projectId/messages", null) { code, r ->
            if (startedAt != chatStartedAt) return@request
            if (code == 200) chatMessages = r.getJSONArray("messages")
            drawChat(projectId, container)
        }
    }

    /**
     * Merges server messages with locally queued items. A local item is hidden once its
     * serverReceipt equals a server id, so a delivered message is not shown twice. Local items are
     * given a stamped created_at, so both kinds sort on the same field.
     */
    fun drawChat(projectId: Int, container: LinearLayout) {
        val server = chatMessages.list().map { it as JSONObject }
        val ids = server.map { it.optString("id") }.toSet()
        val local = store.keys(chatKey(projectId)).mapNotNull { store.get(it)?.let(::JSONObject) }.filter { it.optString("serverReceipt") !in ids }
        val pairs = server.map { (if (it.optString("from") == "customer") "我" else "Acme") to it } +
            local.map {
                // Queue status picks the label: failed, sent, or any other state shown as still
                // sending.
                val state = when (it.getString("status")) { OfflineQueue.FAILED -> "我（发送失败）"; OfflineQueue.SENT -> "我"; else -> "我（发送中）" }
                state to JSONObject().put("created_at", stamp(it.getLong("createdAt"))).put("text", it.getString("payload"))
            }
        container.removeAllViews()
        pairs.sortedWith(LiveChatThenById(LiveChatByCreatedAt()))
            .forEach { (who, m) -> container.addView(label("$who：${m.optString("text")}")) }
    }

    fun openPartner() {
        // Only the partner role "合作伙伴" may open the workspace.
        if (role != "合作伙伴") return say("请以合作伙伴身份登录")
        // Shared by refresh and send, so an inbox identical to the one already drawn is not
        // redrawn.
        val lastSnapshot = AtomicReference<String?>(null)
        val messages = column()
        val refreshed = PartnerInboxRefreshed(lastSnapshot, messages, this)
        val sent = PartnerInboxSent(lastSnapshot, messages, this)
        val text = input("给 Seaward 的消息")
        val load = { request("GET", "/api/partner/inbox", null) { code, r -> if (code == 200) refreshed(r.getJSONArray("messages")) else say("无法加载收件箱") } }
        val send = button("发送") {
            if (text.text.isBlank()) return@button say("请输入消息内容")
            request("POST", "/api/partner/inbox", JSONObject().put("text", text.text.toString())) { code, r ->
                if (code != 200) return@request say("发送失败，请重试")
                text.setText("")
                sent(r.getJSONArray("messages"))
            }
        }
        // The order of the inputs matches ReferralSubmit's parameters: name, phone, email,
        // service.
        val referral = listOf("客户姓名", "电话", "邮箱", "意向服务").map(::input)
        val agreed = CheckBox(this).apply { this.text = "客户已同意" }
        val referralStatus = TextView(this)
        // The order matches PartnerApplicationSubmit: organisation, contact, phone, email, city.
        val application = listOf("机构名称", "联系人", "电话", "邮箱", "城市").map(::input)
        val terms = CheckBox(this).apply { this.text = "同意合作条款" }
        val applicationStatus = TextView(this)
        val note = input("备注（选填）")
        show(
            label("收件箱"), messages, text, send, button("刷新", load),
            label("推荐客户"), *referral.toTypedArray(), agreed, referralStatus,
            button("提交推荐", ReferralSubmit(referral[0], referral[1], referral[2], referral[3], referralStatus, agreed, this)),
            label("合作申请"), *application.toTypedArray(), terms, note, applicationStatus,
            button("提交申请", PartnerApplicationSubmit(application[0], application[1], application[2], application[3], application[4], terms, applicationStatus, note, this))
        )
        // The inbox loads as soon as the workspace is drawn.
        load()
    }

    companion object {
        /**
         * Formats instants in UTC with milliseconds and a literal Z; for example, stamp(0) gives
         * 1970-01-01T00:00:00.000Z.
         */
        private val STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

        fun stamp(millis: Long): String = STAMP.format(Instant.ofEpochMilli(millis))

        /**
         * A null array becomes an empty list, so optJSONArray results can be iterated without null
         * checks.
         */
        fun JSONArray?.list(): List<Any> = if (this == null) emptyList() else (0 until length()).map { get(it) }

        /**
         * Filters the catalog by a case-insensitive substring on code or name and adds one page of
         * buttons. A non-append call resets the grid and counter. With pageSize 10 and 23 matches,
         * calls show 10, then 20, then 23, and More hides after the third.
         */
        fun catalogUpdate(results: GridLayout, shown: AtomicReference<Int>, lastQuery: AtomicReference<String>, activity: MainActivity, pageSize: Int, columns: Int, more: Button, query: String, append: Boolean = false) {
            val q = query.trim()
            val matches = activity.catalog.list().map { it as JSONObject }
                .filter { it.optString("code").contains(q, true) || it.optString("name").contains(q, true) }
            if (!append) {
                results.removeAllViews()
                results.columnCount = columns
                shown.set(0)
                lastQuery.set(q)
            }
            val from = shown.get()
            matches.drop(from).take(pageSize).forEach { s ->
                results.addView(activity.button("${s.optString("code")} ${s.optString("name")}") { activity.openDraft(s.optString("code"), s.optString("name")) })
            }
            shown.set(minOf(matches.size, from + pageSize))
            more.visibility = if (shown.get() < matches.size) View.VISIBLE else View.GONE
            // Shown only when nothing matched; the message quotes the trimmed query.
            if (matches.isEmpty()) results.addView(activity.label("没有找到匹配“$q”的服务"))
        }

        /**
         * Pages with the stored query rather than the current box text, so appended buttons
         * continue the grid already shown.
         */
        fun catalogShowMore(lastQuery: AtomicReference<String>, results: GridLayout, shown: AtomicReference<Int>, activity: MainActivity, pageSize: Int, columns: Int, more: Button, view: View) =
            catalogUpdate(results, shown, lastQuery, activity, pageSize, columns, more, lastQuery.get(), true)

        /**
         * Merges into the existing draft record, so fields such as pendingId and pendingHash
         * survive. It then recounts complete, assisted, missing and optional fields for the
         * summary line.
         */
        fun saveDraftLocally(activity: MainActivity, draftKey: String, code: String, name: String, schemaId: String, values: JSONObject, assistance: JSONObject) {
            val draft = activity.store.get(draftKey)?.let(::JSONObject) ?: JSONObject()
            activity.store.put(draftKey, draft.put("code", code).put("name", name).put("schemaId", schemaId).put("values", values).toString())
            val count = GuidedFormRules.summary(
                activity.formFields().map { it.second },
                values.keys().asSequence().associateWith { values.optString(it) },
                assistance.optJSONArray("fields").list().map { it.toString() }.toSet(),
                assistance.optJSONArray("materials").list().map { it.toString() }.toSet()
            )
            activity.summary.text = "已填 ${count.complete} · 协助 ${count.assistance} · 待填 ${count.missing} · 选填 ${count.optional}" +
                if (count.readyForReview) " · 可提交审核" else ""
        }

        /**
         * Saves locally first, so edits are kept whatever the server says. It then asks
         * OfficialApplicationGate whether this draft may be staged.
         */
        fun saveDraftToServer(activity: MainActivity, draftKey: String, code: String, name: String, schemaId: String, values: JSONObject, assistance: JSONObject) {
            saveDraftLocally(activity, draftKey, code, name, schemaId, values, assistance)
            activity.request("GET", "/api/applications/$code", null) { status, r ->
                val application = r.optJSONObject("application")
                val decision = OfficialApplicationGate.decide(
                    status, r.optBoolean("ok"), r.optJSONObject("service")?.optString("code") == code, application != null,
                    application?.optString("status"), r.optJSONObject("materialData")?.length() ?: 0, r.optJSONArray("files")?.length() ?: 0,
                    r.optBoolean("stagingBlocked"), r.optInt("revision")
                )
                // Only STAGING_ONLY sends anything; every other decision leaves the server
                // untouched.
                when (decision) {
                    Decision.SIGN_IN -> activity.say("请以客户身份登录后再保存，本地草稿已保留")
                    Decision.RETRY -> activity.say("暂时无法确认服务器状态，本地草稿已保留，请稍后重试")
                    Decision.REVIEW_OFFICIAL -> activity.say("服务器上已有正式申请，请先核对，本地草稿不会覆盖它")
                    Decision.STAGING_ONLY -> stageDraft(activity, draftKey, code, schemaId, values)
                }
            }
        }

        /**
         * Sends the draft under a request id that is reused while the content hash stays the same.
         * A retry of identical content repeats the same id, and any change gets a fresh UUID. The
         * pending id and hash are stored before sending.
         */
        private fun stageDraft(activity: MainActivity, draftKey: String, code: String, schemaId: String, values: JSONObject) {
            val payload = JSONObject().put("schemaId", schemaId).put("values", values).toString()
            val hash = MobileDraftSyncRules.requestHash(code, payload)
            val draft = JSONObject(activity.store.get(draftKey) ?: "{}")
            val requestId = draft.optString("pendingId").takeIf { draft.optString("pendingHash") == hash } ?: UUID.randomUUID().toString()
            activity.store.put(draftKey, draft.put("pendingId", requestId).put("pendingHash", hash).toString())
            activity.request("PUT", "/api/applications/$code/draft", JSONObject(payload).put("requestId", requestId).put("hash", hash)) { status, r ->
                val outcome = MobileDraftSyncRules.classify(status, r.optBoolean("ok"), r.optBoolean("already"))
                val revision = r.optInt("revision")
                val receipt = r.optString("requestId")
                // Both the outcome check and the receipt echo must pass before the draft counts as
                // synced.
                if (MobileDraftSyncRules.canMarkSynced(outcome, receipt, revision) &&
                    MobileDraftSyncRules.receiptMatches(requestId, hash, receipt, r.optString("hash"), revision)
                ) {
                    // The draft is re-read from the store because edits may have been saved during
                    // the request; only the pending markers are removed.
                    val current = JSONObject(activity.store.get(draftKey) ?: "{}")
                    current.remove("pendingId")
                    current.remove("pendingHash")
                    activity.store.put(draftKey, current.toString())
                    activity.say("已保存到服务器（版本 $revision）")
                } else activity.say(
                    when (outcome) {
                        Outcome.CONFLICT -> "服务器上的草稿已变化，请核对后再保存"
                        Outcome.SIGN_IN -> "登录已失效，请重新登录，本地草稿已保留"
                        Outcome.FAILED -> "保存失败，本地草稿已保留，可重试"
                        else -> "服务器回执不一致，本地草稿已保留"
                    }
                )
            }
        }

        /**
         * Rejects blank input and records the trimmed answer; re-answering overwrites the same
         * key. done becomes true when every field id has an answer, so with 3 fields and 2
         * answered it shows 2/3 and done stays false.
         */
        fun submitGuidedAnswer(answers: LinkedHashMap<String, String>, fieldId: String, input: EditText, statusView: TextView, fieldIds: List<String>, done: AtomicReference<Boolean>, code: String, name: String, activity: MainActivity) {
            val text = input.text.toString().trim()
            if (text.isEmpty()) return statusView.setText("请填写此项后再继续")
            answers[fieldId] = text
            done.set(fieldIds.all { it in answers })
            statusView.text = "$name：已填写 ${answers.size}/${fieldIds.size}"
        }

        /**
         * Does nothing while the current field is unanswered and moves one step while any answer
         * is still missing. Once all are answered, it merges the answers over the stored draft
         * values and reopens the draft, which refetches the form.
         */
        fun advanceGuidedStep(next: () -> Unit, step: AtomicReference<Int>, activity: MainActivity, code: String, name: String, fieldIds: List<String>, answers: LinkedHashMap<String, String>, done: AtomicReference<Boolean>) {
            val index = step.get()
            if (fieldIds[index] !in answers) return
            if (!done.get()) {
                step.set(index + 1)
                return next()
            }
            val draftKey = "draft|$code"
            val draft = activity.store.get(draftKey)?.let(::JSONObject) ?: JSONObject()
            val values = draft.optJSONObject("values") ?: JSONObject()
            answers.forEach { (k, v) -> values.put(k, v) }
            activity.store.put(draftKey, draft.put("values", values).toString())
            activity.openDraft(code, name)
        }

        /**
         * Sends the service message box with a request id that is reused while the text hash stays
         * the same. The text is stored under key first, so it survives a failed send. sending
         * blocks a second send until the reply arrives.
         */
        fun sendServiceMessage(sending: AtomicReference<Boolean>, delivered: AtomicReference<Boolean>, input: EditText, statusView: TextView, activity: MainActivity, pendingRequestId: AtomicReference<String?>, pendingHash: AtomicReference<String?>, key: String) {
            if (sending.get()) return
            val code = activity.serviceCode
            val text = input.text.toString()
            if (!MessageDraftRules.canQueue(activity.role, code, activity.serviceName, text)) {
                // A role other than customer gets the sign-in prompt; otherwise the text is judged
                // missing.
                return statusView.setText(if (activity.role != "客户") "请以客户身份登录后发送消息" else "请填写消息内容")
            }
            activity.store.put(key, text)
            val hash = MobileDraftSyncRules.requestHash(code, text)
            if (pendingHash.get() != hash) {
                pendingRequestId.set(UUID.randomUUID().toString())
                pendingHash.set(hash)
            }
            val requestId = pendingRequestId.get().toString()
            sending.set(true)
            delivered.set(false)
            activity.request("POST", "/api/services/$code/messages", JSONObject().put("requestId", requestId).put("hash", hash).put("text", text)) { status, r ->
                sending.set(false)
                val revision = r.optInt("revision")
                if (status in 200..299 &&
                    MobileDraftSyncRules.receiptMatches(requestId, hash, r.optString("requestId"), r.optString("hash"), revision) &&
                    MobileDraftSyncRules.canAcknowledgeLocalDraft(hash, MobileDraftSyncRules.requestHash(code, input.text.toString()), requestId, pendingRequestId.get().toString(), pendingHash.get().toString())
                ) {
                    activity.store.delete(key)
                    pendingRequestId.set(null)
                    pendingHash.set(null)
                    delivered.set(true)
                    input.setText("")
                    statusView.text = "消息已送达 Acme"
                } else statusView.text = "消息未送达，已保留在本机，可重试"
            }
        }

        /**
         * Remembers the chosen project id, highlights the row at index while clearing the others
         * to 0, and opens its chat.
         */
        fun selectProject(project: JSONObject, index: Int, chatKey: String, preferences: SharedPreferences, prefKey: String, activity: MainActivity, projectId: String, view: View) {
            preferences.edit().putString(prefKey, projectId).apply()
            val rows = view.parent as ViewGroup
            for (i in 0 until rows.childCount) rows.getChildAt(i).setBackgroundColor(if (i == index) 0x3300897B else 0)
            activity.openChat(project, chatKey)
        }

        /**
         * Queues the message locally before sending and records each state: new, then SENDING,
         * then SENT with the server id or FAILED. The box is cleared at once because the text is
         * kept in the store. The chat is redrawn only if this chat is still open.
         */
        fun sendProjectMessage(input: EditText, busy: AtomicReference<Boolean>, statusView: TextView, activity: MainActivity, projectId: Int, startedAt: Long, projectHolder: AtomicReference<JSONObject>, titleView: TextView, container: LinearLayout) {
            if (busy.get()) return
            val project = projectHolder.get()
            val text = input.text.toString()
            if (!MessageDraftRules.canQueue(activity.role, project.optString("service"), titleView.text.toString(), text)) {
                // Blank text gets the enter-message prompt; otherwise the refusal is treated as a
                // sign-in problem.
                return statusView.setText(if (text.isBlank()) "请输入消息内容" else "请以客户身份登录后发送消息")
            }
            // Checks that the held project's id matches the projectId this sender was built for.
            if (!MessageDraftRules.canBindProject(activity.role, projectId.toString(), project.optInt("id") == projectId)) return statusView.setText("无法确认此项目，请重新打开")
            val localId = UUID.randomUUID().toString()
            val key = activity.chatKey(projectId) + localId
            var item = OfflineQueue.newItem(localId, "message", text)
            activity.store.put(key, item.toString())
            input.setText("")
            item = OfflineQueue.next(item, OfflineQueue.SENDING)
            activity.store.put(key, item.toString())
            busy.set(true)
            activity.drawChat(projectId, container)
            activity.request("POST", "/api/projects/$projectId/messages", JSONObject().put("requestId", localId).put("text", text)) { status, r ->
                busy.set(false)
                val serverId = r.optJSONObject("message")?.optString("id")
                item = if (status in 200..299 && MessageDraftRules.canMarkDelivered(r.optBoolean("ok"), serverId)) {
                    OfflineQueue.next(item, OfflineQueue.SENT, serverId)
                } else {
                    statusView.text = "发送失败，消息已保留在本机"
                    OfflineQueue.next(item, OfflineQueue.FAILED)
                }
                activity.store.put(key, item.toString())
                if (startedAt == activity.chatStartedAt) activity.refreshLiveChat(projectId, startedAt, container)
            }
        }

        /**
         * Skips the redraw when the JSON text equals the last one drawn. Otherwise it sorts the
         * messages by the comparator chain, shows a placeholder when empty, and passes each text
         * through safeText.
         */
        fun showPartnerInbox(lastSnapshot: AtomicReference<String?>, messagesContainer: LinearLayout, activity: MainActivity, items: JSONArray) {
            val snapshot = items.toString()
            if (snapshot == lastSnapshot.get()) return
            lastSnapshot.set(snapshot)
            messagesContainer.removeAllViews()
            val sorted = items.list().map { it as JSONObject }.sortedWith(PartnerInboxThenById(PartnerInboxByCreatedAt()))
            if (sorted.isEmpty()) messagesContainer.addView(activity.label("暂无消息"))
            sorted.forEach { m ->
                val who = if (m.optString("from") == "partner") "我" else "Seaward"
                messagesContainer.addView(activity.label("$who：${PartnerWorkspaceRules.safeText(m.optString("text"))}"))
            }
        }

        fun submitReferral(nameInput: EditText, phoneInput: EditText, emailInput: EditText, serviceInput: EditText, statusView: TextView, consentBox: CheckBox, activity: MainActivity) {
            val (name, phone, email, service) = listOf(nameInput, phoneInput, emailInput, serviceInput).map { it.text.toString().trim() }
            // The first failing rule wins: name, then phone or email, then consent. With a name
            // but no phone or email, the contact message shows even if consent is unchecked.
            // Service is optional.
            val problem = when {
                name.isEmpty() -> "请填写客户姓名"
                phone.isEmpty() && email.isEmpty() -> "请至少填写电话或邮箱"
                !consentBox.isChecked -> "请先确认客户已同意"
                else -> null
            }
            partnerPost(activity, "/api/partner/referrals", JSONObject().put("name", name).put("phone", phone).put("email", email).put("service", service), problem, statusView)
        }

        fun submitPartnerApplication(organisationInput: EditText, contactInput: EditText, phoneInput: EditText, emailInput: EditText, cityInput: EditText, termsBox: CheckBox, statusView: TextView, noteInput: EditText, activity: MainActivity) {
            val (organisation, contact, phone, email, city) = listOf(organisationInput, contactInput, phoneInput, emailInput, cityInput).map { it.text.toString().trim() }
            // Contact and city are not required, and the note is optional.
            val problem = when {
                organisation.isEmpty() -> "请填写机构名称"
                phone.isEmpty() && email.isEmpty() -> "请至少填写电话或邮箱"
                !termsBox.isChecked -> "请先同意合作条款"
                else -> null
            }
            val body = JSONObject().put("organisation", organisation).put("contact", contact).put("phone", phone).put("email", email).put("city", city).put("note", noteInput.text.toString().trim())
            partnerPost(activity, "/api/partner/application", body, problem, statusView)
        }

        /**
         * A problem message stops before any network call. Status 200 shows the returned status
         * and next step; anything else shows a generic failure.
         */
        private fun partnerPost(activity: MainActivity, path: String, body: JSONObject, problem: String?, statusView: TextView) {
            if (problem != null) return statusView.setText(problem)
            statusView.text = "正在提交…"
            activity.request("POST", path, body) { status, r ->
                val state = r.optString("status")
                statusView.text = if (status == 200) "状态：${PartnerWorkspaceRules.status(state)}。${PartnerWorkspaceRules.nextStep(state)}" else "提交失败，请稍后重试"
            }
        }
    }
}
