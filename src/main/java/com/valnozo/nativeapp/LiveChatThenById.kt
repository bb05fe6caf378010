package com.valnozo.nativeapp

import java.util.Comparator
import org.json.JSONObject

class LiveChatThenById<T>(private val comparator:Comparator<T>):Comparator<T>{
    override fun compare(a:T,b:T):Int=comparator.compare(a,b).let{ if(it!=0)it else compareValues(((a as Pair<*,*>).second as JSONObject).optInt("id"),((b as Pair<*,*>).second as JSONObject).optInt("id")) }
}
