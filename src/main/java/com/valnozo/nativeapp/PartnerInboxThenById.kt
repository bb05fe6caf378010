package com.valnozo.nativeapp

import java.util.Comparator
import org.json.JSONObject

class PartnerInboxThenById<T>(private val comparator:Comparator<T>):Comparator<T>{
    override fun compare(a:T,b:T):Int=comparator.compare(a,b).let{ if(it!=0)it else compareValues((a as JSONObject).optInt("id"),(b as JSONObject).optInt("id")) }
}
