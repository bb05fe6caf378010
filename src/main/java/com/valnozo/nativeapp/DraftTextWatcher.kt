/*
 * Keeps one field of a draft in step with a text field by writing the text into the shared values
 * object and saving the whole draft locally on every change.
 */
package com.valnozo.nativeapp

import android.text.Editable
import android.text.TextWatcher
import org.json.JSONObject

class DraftTextWatcher internal constructor(private val values:JSONObject,private val fieldId:String,private val activity:MainActivity,private val draftKey:String,private val code:String,private val name:String,private val schemaId:String,private val assistance:JSONObject):TextWatcher{
    override fun onTextChanged(s:CharSequence?,start:Int,before:Int,count:Int){
        // A null text is stored as the string "null".
        values.put(fieldId,s.toString())
        MainActivity.saveDraftLocally(activity,draftKey,code,name,schemaId,values,assistance)
    }
    override fun afterTextChanged(s:Editable?){}
    override fun beforeTextChanged(s:CharSequence?,start:Int,count:Int,after:Int){}
}
