/*
 * Holds everything one project chat send needs as a () -> Unit, and each invoke passes it to
 * MainActivity.sendProjectMessage. The busy flag and the project JSON sit in AtomicReferences that
 * are shared with whoever built this object.
 */
package com.valnozo.nativeapp

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONObject

class ProjectMessageSend(private val input:EditText,private val busy:AtomicReference<Boolean>,private val statusView:TextView,private val activity:MainActivity,private val projectId:Int,private val startedAt:Long,private val projectHolder:AtomicReference<JSONObject>,private val titleView:TextView,private val container:LinearLayout):() -> Unit{
    override fun invoke(){ MainActivity.sendProjectMessage(input,busy,statusView,activity,projectId,startedAt,projectHolder,titleView,container) }
}
