/*
 * Falls back to the numeric id when the wrapped comparator finds two messages equal, and missing
 * ids count as zero.
 */
package com.valnozo.nativeapp

import java.util.Comparator
import org.json.JSONObject

class PartnerInboxThenById(private val comparator:Comparator<JSONObject>):Comparator<JSONObject>{
    override fun compare(a:JSONObject,b:JSONObject):Int=comparator.compare(a,b).let{ if(it!=0)it else compareValues(a.optInt("id"),b.optInt("id")) }
}
