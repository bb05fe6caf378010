/*
 * Records a spinner choice in a draft's field values and saves the whole draft locally straight
 * away, mapping the selected position to a stored id.
 */
package com.valnozo.nativeapp

import android.view.View
import android.widget.AdapterView
import java.util.ArrayList
import org.json.JSONObject

class DraftOptionSelected internal constructor(private val values:JSONObject,private val fieldId:String,private val ids:ArrayList<String>,private val activity:MainActivity,private val draftKey:String,private val code:String,private val name:String,private val schemaId:String,private val assistance:JSONObject):AdapterView.OnItemSelectedListener{
    override fun onItemSelected(parent:AdapterView<*>?,view:View?,position:Int,id:Long){
        // The position indexes ids directly, so ids must line up with the adapter's entries, and a
        // position outside the list throws.
        values.put(fieldId,ids[position])
        MainActivity.saveDraftLocally(activity,draftKey,code,name,schemaId,values,assistance)
    }
    override fun onNothingSelected(parent:AdapterView<*>?){}
}
