package com.valnozo.nativeapp

import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class ServiceMessageSend(private val firstFlag:AtomicReference<Boolean?>,private val secondFlag:AtomicReference<Boolean?>,private val input:EditText,private val statusView:TextView,private val activity:MainActivity,private val firstHolder:AtomicReference<Any?>,private val secondHolder:AtomicReference<Any?>,private val key:String):Function0<Unit>{
    override fun invoke(){ MainActivity.submitGuardedInput(firstFlag,secondFlag,input,statusView,activity,firstHolder,secondHolder,key) }
}
