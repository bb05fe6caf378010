package com.valnozo.nativeapp

import java.util.Comparator
import org.json.JSONObject

class PartnerInboxByCreatedAt<T>:Comparator<T>{
    override fun compare(a:T,b:T):Int = compareValues((a as JSONObject).optString("created_at"),(b as JSONObject).optString("created_at"))
}
