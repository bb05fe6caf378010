/*
 * Plain JUnit tests of the app's rule objects: layout breakpoints, bounded network reads, the
 * official application gate, remote draft review, draft sync receipts, guided form counts, the
 * offline chat queue, message rules and two timeline comparators. Most checks feed boundary values
 * and compare the whole result list, so a moved threshold shows up as a list mismatch.
 */
package com.valnozo.nativeapp

import com.valnozo.nativeapp.MobileDraftSyncRules.Outcome
import com.valnozo.nativeapp.OfficialApplicationGate.Decision
import com.valnozo.nativeapp.RemoteDraftReview.Status
import java.io.ByteArrayInputStream
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    /**
     * A fresh random request id for each test instance.
     */
    private val id = UUID.randomUUID().toString()
    /**
     * The hash of an empty values object for DE-WORK. Changing only the service code gives a
     * different hash.
     */
    private val hash = MobileDraftSyncRules.requestHash("DE-WORK", "{}")
    /**
     * Three messages: (b, 1), (a, 9) and (a, 3). Sorted by created_at and then id, they come out
     * as 3, 9, 1.
     */
    private val timeline = listOf("b" to 1, "a" to 9, "a" to 3).map { JSONObject().put("created_at", it.first).put("id", it.second) }

    @Test
    fun layoutAndNetworkRules() {
        // 600 is the first width with side navigation, and page size steps up to 16 at 400 and to
        // 24 at 680.
        assertEquals(listOf(false, true), listOf(599, 600).map(ResponsiveRules::sideNavigation))
        assertEquals(listOf(12, 16, 24), listOf(399, 400, 680).map(ResponsiveRules::pageSize))
        // 680 moves the catalog to two columns, and 1100 gives three.
        assertEquals(listOf(1, 2, 3), listOf(679, 680, 1100).map(ResponsiveRules::catalogColumns))
        // -1 of 3 gives 0, 5 of 3 gives 2, and 2 with a count of 0 gives 0.
        assertEquals(listOf(0, 2, 0), listOf(-1 to 3, 5 to 3, 2 to 0).map { ResponsiveRules.clampStage(it.first, it.second) })
        // The bytes are read back as UTF-8 text under the default limit.
        assertEquals("中文", NetworkSafetyRules.readBounded(ByteArrayInputStream("中文".toByteArray())))
        // 11 bytes against a limit of 10 throws IllegalStateException.
        assertThrows(IllegalStateException::class.java) { NetworkSafetyRules.readBounded(ByteArrayInputStream(ByteArray(11)), 10) }
        // 401 and 403 end the session, and 500 does not.
        assertEquals(listOf(true, true, false), listOf(401, 403, 500).map(NetworkSafetyRules::invalidatesSession))
        assertTrue(NetworkSafetyRules.shouldDiscardResponse(1, 2))
    }

    @Test
    fun officialGateAndRemoteReview() {
        // Fixes the HTTP status at 200 and the other counts at 0, so each case below changes only
        // one input.
        fun decide(code: Boolean = true, exists: Boolean = false, state: String? = null, materials: Int = 0, blocked: Boolean = false) =
            OfficialApplicationGate.decide(200, true, code, exists, state, materials, 0, blocked, 0)
        // A 401 gives SIGN_IN.
        assertEquals(Decision.SIGN_IN, OfficialApplicationGate.decide(401, true, true, false, null, 0, 0, false, 0))
        // A false code, or a draft state with no existing application, gives RETRY.
        assertEquals(listOf(Decision.RETRY, Decision.RETRY), listOf(decide(code = false), decide(state = "draft")))
        // Blocked staging, or an existing draft with one material, needs official review.
        assertEquals(listOf(Decision.REVIEW_OFFICIAL, Decision.REVIEW_OFFICIAL), listOf(decide(blocked = true), decide(exists = true, state = "draft", materials = 1)))
        // An existing draft with no materials, or no application at all, allows staging only.
        assertEquals(listOf(Decision.STAGING_ONLY, Decision.STAGING_ONLY), listOf(decide(exists = true, state = "draft"), decide()))

        // org.json drops a key that is put with null, so review(null) sends no application at all.
        fun review(application: JSONObject?, ok: Boolean = true, data: JSONObject = JSONObject()) = RemoteDraftReview.classify(
            JSONObject().put("ok", ok).put("service", JSONObject().put("code", "DE-WORK")).put("application", application).put("materialData", data), "DE-WORK"
        )
        // ok false is INVALID_RESPONSE, a missing application means no server draft, an
        // application without an id is INVALID_RESPONSE, an id with material data needs review,
        // and an id without data matches an empty draft.
        assertEquals(Status.INVALID_RESPONSE, review(null, ok = false))
        assertEquals(Status.NO_SERVER_DRAFT, review(null))
        assertEquals(Status.INVALID_RESPONSE, review(JSONObject().put("status", "draft")))
        assertEquals(Status.REVIEW_REQUIRED, review(JSONObject().put("id", 7).put("status", "draft"), data = JSONObject().put("a", 1)))
        assertEquals(Status.MATCHING_EMPTY_DRAFT, review(JSONObject().put("id", 7).put("status", "draft")))
    }

    @Test
    fun draftReceiptsAndFormCaching() {
        // Both booleans get the same value. 403 and 409 give SIGN_IN and CONFLICT, while 200 gives
        // ALREADY_SAVED when both are true and FAILED when both are false.
        assertEquals(
            listOf(Outcome.SIGN_IN, Outcome.CONFLICT, Outcome.ALREADY_SAVED, Outcome.FAILED),
            listOf(403 to true, 409 to true, 200 to true, 200 to false).map { MobileDraftSyncRules.classify(it.first, it.second, it.second) }
        )
        // Matching id and hash with revision 1 match, while another id or revision 0 does not.
        assertTrue(MobileDraftSyncRules.receiptMatches(id, hash, id, hash, 1))
        assertFalse(MobileDraftSyncRules.receiptMatches(id, hash, UUID.randomUUID().toString(), hash, 1))
        assertFalse(MobileDraftSyncRules.receiptMatches(id, hash, id, hash, 0))
        // A hash made from another service code blocks acknowledging the local draft.
        assertFalse(MobileDraftSyncRules.canAcknowledgeLocalDraft(hash, MobileDraftSyncRules.requestHash("FR-WORK", "{}"), id, id, hash))
        // Equal versions 2 and 2 with the flag false allow caching, but version 1 or a true flag
        // does not.
        assertTrue(FormSyncRules.canCacheSchema("DE-WORK", 2, 2, false))
        assertFalse(FormSyncRules.canCacheSchema("DE-WORK", 2, 1, false))
        assertFalse(FormSyncRules.canCacheSchema("DE-WORK", 2, 2, true))
        assertTrue(FormSyncRules.needsReview("1", "2"))
    }

    @Test
    fun guidedSummaryCountsAssistanceBeforeValues() {
        // Worked case: passport::number has a value and counts as complete, and passport::expiry
        // is empty and counts as missing. job::employer has a value but is flagged for assistance,
        // and photo::file is covered by the assisted photo material, which makes 2 assistance.
        // job::note is optional.
        val fields = listOf("passport" to "number", "passport" to "expiry", "job" to "employer", "photo" to "file").map { GuidedFormRules.Field(it.first, it.second) } +
            GuidedFormRules.Field("job", "note", required = false)
        val count = GuidedFormRules.summary(
            fields, mapOf("passport::number" to "E1", "job::employer" to "Acme"), setOf(GuidedFormRules.assistanceId("job", "employer")), setOf("photo")
        )
        assertEquals(GuidedFormRules.Count(complete = 1, assistance = 2, missing = 1, optional = 1), count)
    }

    @Test
    fun chatQueueAndMessageRules() {
        // A new item moved into SENDING, used as the start of the transition checks below.
        val sending = OfflineQueue.next(OfflineQueue.newItem(id, "message", "你好"), OfflineQueue.SENDING)
        // SENT with a blank receipt throws IllegalArgumentException, while a real receipt is
        // stored as serverReceipt.
        assertThrows(IllegalArgumentException::class.java) { OfflineQueue.next(sending, OfflineQueue.SENT, " ") }
        assertEquals("m7", OfflineQueue.next(sending, OfflineQueue.SENT, "m7").getString("serverReceipt"))
        // Going from FAILED back to SENDING raises attempts to 2.
        assertEquals(2, OfflineQueue.next(OfflineQueue.next(sending, OfflineQueue.FAILED), OfflineQueue.SENDING).getInt("attempts"))
        assertFalse(QueueRules.mayTransition(OfflineQueue.LOCAL, OfflineQueue.SENT))
        // Queueing needs the customer role, a code without spaces and non-blank text.
        assertTrue(MessageDraftRules.canQueue("客户", "DE-WORK", "德国工作签证", "你好"))
        assertFalse(MessageDraftRules.canQueue("合作伙伴", "DE-WORK", "德国工作签证", "你好"))
        assertFalse(MessageDraftRules.canQueue("客户", "DE WORK", "德国工作签证", "你好"))
        assertFalse(MessageDraftRules.canQueue("客户", "DE-WORK", "德国工作签证", "  "))
        assertFalse(MessageDraftRules.canBindProject("客户", "12", false))
        assertFalse(MessageDraftRules.canMarkDelivered(true, ""))
        assertFalse(CustomerProjectRules.mayShowResponse("客户", 1, "客户", 2))
        // Wraps each message in a pair and expects the same 3, 9, 1 order as the partner inbox
        // comparator below.
        assertEquals(listOf(3, 9, 1), timeline.map { "" to it }.sortedWith(LiveChatThenById(LiveChatByCreatedAt())).map { it.second.getInt("id") })
    }

    @Test
    fun partnerWorkspaceRules() {
        // The BEL control character becomes a space.
        assertEquals("你好 世界", PartnerWorkspaceRules.safeText("你好\u0007世界"))
        val known = listOf("pending_review", "approved", "declined", "NEW", "contacted", "converted", "issued", "paid", "reversed", "payable")
        // Each known status code maps to its label. An unknown status is returned as it is, and
        // every known status has a non-blank next step.
        assertEquals(listOf("待审核", "已通过", "未通过", "新推荐", "已联系", "已转化", "已开具", "已结算", "已冲销", "待结算"), known.map(PartnerWorkspaceRules::status))
        assertEquals("on hold", PartnerWorkspaceRules.status("on hold"))
        assertTrue(known.all { PartnerWorkspaceRules.nextStep(it).isNotBlank() })
        assertEquals(listOf(3, 9, 1), timeline.sortedWith(PartnerInboxThenById(PartnerInboxByCreatedAt())).map { it.getInt("id") })
    }
}
