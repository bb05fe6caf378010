package com.valnozo.nativeapp

import android.view.View
import android.widget.AdapterView
import java.util.ArrayList
import org.json.JSONObject

class DraftOptionSelected internal constructor(private val values:JSONObject,private val combined:String,private val ids:ArrayList<String>,private val activity:MainActivity,private val draftKey:String,private val code:String,private val name:String,private val schemaId:String,private val helpers:JSONObject):AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent:AdapterView<*>?,view:View?,position:Int,id:Long){
        values.put(combined,ids[position])
        MainActivity.editOfficialDraftSave(activity,draftKey,code,name,schemaId,values,helpers)
    }
    override fun onNothingSelected(parent:AdapterView<*>?){}
}
