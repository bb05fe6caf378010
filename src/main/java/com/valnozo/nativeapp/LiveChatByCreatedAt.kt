/*
 * Orders chat entries by their created_at text, compared as plain strings, so missing fields read
 * as empty and sort first.
 */
package com.valnozo.nativeapp

import java.util.Comparator
import org.json.JSONObject

class LiveChatByCreatedAt:Comparator<Pair<String,JSONObject>>{
    override fun compare(a:Pair<String,JSONObject>,b:Pair<String,JSONObject>):Int = compareValues(a.second.optString("created_at"),b.second.optString("created_at"))
}
