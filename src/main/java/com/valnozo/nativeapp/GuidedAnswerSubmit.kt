package com.valnozo.nativeapp

import android.widget.EditText
import android.widget.TextView
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference

class GuidedAnswerSubmit(private val entries:LinkedHashMap<*,*>,private val key:String,private val input:EditText,private val statusView:TextView,private val items:List<*>,private val done:AtomicReference<Boolean?>,private val code:String,private val name:String,private val activity:MainActivity):Function0<Unit>{
    override fun invoke(){ MainActivity.submitMappedInput(entries,key,input,statusView,items,done,code,name,activity) }
}
