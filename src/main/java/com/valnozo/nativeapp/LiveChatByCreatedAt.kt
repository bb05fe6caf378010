package com.valnozo.nativeapp

import java.util.Comparator
import org.json.JSONObject

class LiveChatByCreatedAt<T>:Comparator<T>{
    override fun compare(a:T,b:T):Int = compareValues(((a as Pair<*,*>).second as JSONObject).optString("created_at"),((b as Pair<*,*>).second as JSONObject).optString("created_at"))
}
