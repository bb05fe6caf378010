/*
 * Orders inbox messages by created_at compared as text, so absent values read as empty and come
 * first.
 */
package com.valnozo.nativeapp

import java.util.Comparator
import org.json.JSONObject

class PartnerInboxByCreatedAt:Comparator<JSONObject>{
    override fun compare(a:JSONObject,b:JSONObject):Int = compareValues(a.optString("created_at"),b.optString("created_at"))
}
