/*
 * Drives the whole app under Robolectric. Each test launches MainActivity against a freshly
 * started StandInServer, then clicks and types by visible text and hint through the Screen.kt
 * helpers and waits for the expected text to appear. It checks both what the screen shows and what
 * the server recorded in its public collections. The openService, openChat and openPartner helpers
 * sign in and navigate to a starting screen that several tests share.
 */
package com.valnozo.nativeapp

import android.view.View
import android.widget.GridLayout
import com.valnozo.stub.StandInServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job, through MainActivity against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * JUnit builds one instance per test method, so every test gets its own server with empty
     * sessions, drafts and messages, on a port that the OS picks because the default port is 0.
     */
    private val server = StandInServer().start()

    @After
    fun stop() = server.stop()

    @Test
    fun startSignInAndSignOut() {
        val app = launch(server)
        assertTrue(listOf("Valnozo", "服务目录", "我的项目", "合作伙伴", "登录").all { it in app.texts() })
        // Before sign-in the catalog request has no session and the server answers 401, so the app
        // shows its catalog load error.
        app.click("服务目录")
        app.await("无法加载服务目录")
        // Read before sign-in so the asserts below can check that the generation rises by exactly
        // one on sign-in and by one more on sign-out.
        val generation = app.generation
        // The first click opens the sign-in form and the second submits it with both fields empty,
        // which must bring up the prompt for account and password.
        app.click("登录")
        app.click("登录")
        app.await("请输入账号和密码")
        app.signIn("alice")
        // The server gives the customer role to any account that does not start with "partner".
        assertEquals("客户", app.role)
        assertEquals(generation + 1, app.generation)
        // A value written under the signed-in owner must no longer be readable after sign-out.
        app.store.put("note", "私密")
        // A customer who opens the partner workspace is asked to sign in as a partner.
        app.click("合作伙伴")
        app.await("请以合作伙伴身份登录")
        app.click("退出")
        app.await("已退出登录")
        assertNull(app.role)
        assertEquals(generation + 2, app.generation)
        assertNull(app.store.get("note"))
    }

    @Test
    fun catalogSearchMoreAndOffline() {
        val app = launch(server)
        app.signIn("alice")
        app.click("服务目录")
        app.await("DE-WORK 德国工作签证")
        // Robolectric's default screen is 320dp wide, so the first page holds
        // ResponsiveRules.pageSize(320) cards.
        val grid = app.views().filterIsInstance<GridLayout>().single()
        val more = app.views().last { it is android.widget.Button && it.text == "更多" }
        assertEquals(ResponsiveRules.pageSize(320), grid.childCount)
        app.click("更多")
        // The server catalog holds 15 services, five countries times three kinds, so one click on
        // 更多 shows them all and hides the button.
        assertEquals(15, grid.childCount)
        assertEquals(View.GONE, more.visibility)
        app.type("搜索服务代码或名称", "留学")
        // 留学 occurs in the five STUDY names, one per country.
        assertEquals(5, grid.childCount)
        app.type("搜索服务代码或名称", "it-")
        // "it-" matches IT-WORK, IT-STUDY and IT-VISIT regardless of case. The VISIT codes contain
        // "IT" but never "IT-", because the kind always ends the code, so the count is 3.
        assertEquals(3, grid.childCount)
        app.type("搜索服务代码或名称", "火星")
        app.await("没有找到匹配“火星”的服务")
        // With the server gone, reopening the catalog must fall back to the copy cached from the
        // earlier load.
        server.stop()
        app.click("服务目录")
        app.await("离线：显示已缓存的服务目录")
        app.await("DE-WORK 德国工作签证")
    }

    /**
     * Signs in as a customer and opens DE-WORK on page 1 of the 2 material pages in the server's
     * form.
     */
    private fun openService(): MainActivity {
        val app = launch(server)
        app.signIn("alice")
        app.click("服务目录")
        app.await("DE-WORK 德国工作签证")
        app.click("DE-WORK 德国工作签证")
        app.await("德国工作签证 · 护照信息（1/2）")
        return app
    }

    @Test
    fun draftEditSaveAndReopen() {
        val app = openService()
        app.type("护照号码", "E1234567")
        app.click("下一步")
        app.await("申请信息（2/2）")
        // The server form has four required fields. Employer is flagged for assistance and the
        // note is optional, so passport number, expiry and purpose split into 2 filled and 1
        // missing.
        app.await("已填 2 · 协助 1 · 待填 1 · 选填 1")
        app.click("保存到服务器")
        // The first PUT for this owner and service gets revision 1 from the server's counter, and
        // the values are keyed as material::field.
        app.await("已保存到服务器（版本 1）")
        assertEquals("E1234567", server.drafts.values.single().getJSONObject("values").getString("passport::number"))
        app.click("服务目录")
        app.await("DE-WORK 德国工作签证")
        app.click("DE-WORK 德国工作签证")
        app.await("护照信息（1/2）")
        // Reopening the service must show the saved passport number again.
        assertEquals("E1234567", app.field("护照号码").text.toString())
    }

    @Test
    fun guidedFillRefusesBlankAndMergesIntoDraft() {
        val app = openService()
        // Guided fill walks the required fields that are still empty, here number, expiry and
        // purpose, and it refuses to move past a blank answer.
        app.click("引导填写")
        app.await("引导填写 1/3")
        app.click("确定")
        app.await("请填写此项后再继续")
        app.type("护照号码", "E7654321")
        app.click("确定")
        app.await("引导填写 2/3")
        app.type("有效期至", "2031-05-01")
        app.click("确定")
        app.await("引导填写 3/3")
        // The option id is typed, not its label.
        app.type("申请类别", "renewal")
        app.click("确定")
        // The answers are merged into the draft, so nothing required is left and a second guided
        // fill finds nothing to ask.
        app.await("护照信息（1/2）")
        assertEquals("2031-05-01", app.field("有效期至").text.toString())
        app.await("待填 0")
        app.click("引导填写")
        app.await("没有待填写的必填项")
    }

    @Test
    fun serviceMessageRetryReusesRequestId() {
        val app = openService()
        app.click("发送消息")
        app.await("请填写消息内容")
        app.type("给 Acme 的消息", "请问办理需要多久？")
        app.click("发送消息")
        // Waits on the server side until the first send has arrived, without idling the main
        // looper, so the app has not yet handled the reply when the text is changed.
        while (server.serviceMessages.isEmpty()) Thread.sleep(10)
        app.type("给 Acme 的消息", "改了")
        app.await("消息未送达，已保留在本机，可重试")
        // Because the text was edited before the reply was handled, the app reports the message as
        // undelivered and keeps the original text stored under message|DE-WORK.
        assertEquals("请问办理需要多久？", app.store.get("message|DE-WORK"))
        app.type("给 Acme 的消息", "请问办理需要多久？")
        app.click("发送消息")
        app.await("消息已送达 Acme")
        // The server dedupes only on owner, method, path and requestId. A count of 1 therefore
        // means the resend reused the first request id and got the memoised receipt back.
        assertEquals(1, server.serviceMessages.size)
        assertNull(app.store.get("message|DE-WORK"))
        assertTrue(app.field("给 Acme 的消息").text.isEmpty())
    }

    /**
     * Signs in as a customer and opens the one project that the server assigns to this owner on
     * first request.
     */
    private fun openChat(): MainActivity {
        val app = launch(server)
        app.signIn("alice")
        app.click("我的项目")
        app.await("德国工作签证办理 · 材料审核中 · 40%")
        app.click("德国工作签证办理 · 材料审核中")
        app.await("会话")
        return app
    }

    @Test
    fun chosenProjectChatKeepsOrder() {
        val app = openChat()
        app.click("发送")
        app.await("请输入消息内容")
        app.type("输入消息", "第一条")
        app.click("发送")
        app.await("我：第一条")
        app.type("输入消息", "第二条")
        app.click("发送")
        app.await("我：第二条")
        val texts = app.texts()
        assertEquals(1, texts.count { it == "我：第一条" })
        // Each message appears exactly once, and the second one sits directly after the first.
        assertEquals(texts.indexOf("我：第一条") + 1, texts.indexOf("我：第二条"))
        // Both messages went to the single project the server keeps for this owner.
        assertEquals(2, server.projectMessages.values.single().length())
        // The opened project's id is remembered in the "project" preference.
        assertEquals(server.projectMessages.keys.single().toString(), app.prefs.getString("project", null))
    }

    @Test
    fun unreachableSendIsKeptAsFailed() {
        val app = openChat()
        // Repoints the server preference at port 9 on localhost so that the next send is expected
        // to fail to connect.
        point("http://127.0.0.1:9")
        app.type("输入消息", "离线消息")
        app.click("发送")
        app.await("我（发送失败）：离线消息")
        // The failed message stays as the only chat| queue item, in FAILED state after one
        // attempt.
        val item = JSONObject(app.store.get(app.store.keys("chat|").single())!!)
        assertEquals(OfflineQueue.FAILED, item.getString("status"))
        assertEquals(1, item.getInt("attempts"))
        assertFalse(app.texts().any { it.startsWith("我：") })
    }

    /**
     * Signs in with an account starting with "partner", which the server treats as a partner, and
     * opens the workspace on an empty inbox.
     */
    private fun openPartner(): MainActivity {
        val app = launch(server)
        app.signIn("partner-lin")
        app.click("合作伙伴")
        app.await("暂无消息")
        return app
    }

    @Test
    fun inboxSendsInOrderAndSkipsUnchangedRedraw() {
        val app = openPartner()
        app.click("发送")
        app.await("请输入消息内容")
        app.type("给 Seaward 的消息", "你好")
        app.click("发送")
        app.await("我：你好")
        app.type("给 Seaward 的消息", "请核对推荐")
        app.click("发送")
        app.await("我：请核对推荐")
        val texts = app.texts()
        assertEquals(texts.indexOf("我：你好") + 1, texts.indexOf("我：请核对推荐"))
        // The same TextView instance after a refresh proves that an unchanged inbox is not
        // redrawn.
        val first = app.views().first { it is android.widget.TextView && it.text == "我：你好" }
        app.click("刷新")
        // There is no new text to wait for, so the test idles the looper a fixed number of rounds
        // instead.
        app.settle()
        assertSame(first, app.views().first { it is android.widget.TextView && it.text == "我：你好" })
    }

    @Test
    fun referralRefusedThenSent() {
        val app = openPartner()
        // The checks come in order: name first, then phone or email, then consent.
        app.click("提交推荐")
        app.await("请填写客户姓名")
        app.type("客户姓名", "王芳")
        app.click("提交推荐")
        app.await("请至少填写电话或邮箱")
        app.type("邮箱", "wang@example.com")
        app.click("提交推荐")
        app.await("请先确认客户已同意")
        app.click("客户已同意")
        app.click("提交推荐")
        // The server answers status "new", which the app shows as 新推荐.
        app.await("状态：新推荐。等待 Seaward 核对")
        assertEquals("王芳", server.referrals.single().getString("name"))
    }

    @Test
    fun applicationSent() {
        val app = openPartner()
        app.type("机构名称", "远航咨询")
        // Index 1 picks the second field on the screen with this hint.
        app.type("电话", "13800000000", 1)
        app.click("提交申请")
        app.await("请先同意合作条款")
        app.click("同意合作条款")
        app.type("备注（选填）", "周末可联系")
        app.click("提交申请")
        // The server answers pending_review, and the optional note must have been sent in the
        // request body.
        app.await("状态：待审核。")
        assertEquals("周末可联系", server.applications.single().getString("note"))
    }
}
