/*
 * Breaks ties left by a given chat comparator with the numeric id, so entries with equal
 * timestamps keep a fixed order, and missing ids read as zero.
 */
package com.valnozo.nativeapp

import java.util.Comparator
import org.json.JSONObject

class LiveChatThenById(private val comparator:Comparator<Pair<String,JSONObject>>):Comparator<Pair<String,JSONObject>>{
    override fun compare(a:Pair<String,JSONObject>,b:Pair<String,JSONObject>):Int=comparator.compare(a,b).let{ if(it!=0)it else compareValues(a.second.optInt("id"),b.second.optInt("id")) }
}
