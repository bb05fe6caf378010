package com.valnozo.nativeapp

import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class ServiceMessageSend(private val sending:AtomicReference<Boolean?>,private val delivered:AtomicReference<Boolean?>,private val input:EditText,private val statusView:TextView,private val activity:MainActivity,private val pendingRequestId:AtomicReference<Any?>,private val pendingHash:AtomicReference<Any?>,private val key:String):Function0<Unit>{
    override fun invoke(){ MainActivity.sendServiceMessage(sending,delivered,input,statusView,activity,pendingRequestId,pendingHash,key) }
}
