/*
 * Wraps a service message send as a () -> Unit that forwards to MainActivity.sendServiceMessage.
 * The sending and delivered flags and the pending request id and hash are AtomicReferences, so
 * whatever the callee stores in them is still there on the next invoke.
 */
package com.valnozo.nativeapp

import android.widget.EditText
import android.widget.TextView
import java.util.concurrent.atomic.AtomicReference

class ServiceMessageSend(private val sending:AtomicReference<Boolean>,private val delivered:AtomicReference<Boolean>,private val input:EditText,private val statusView:TextView,private val activity:MainActivity,private val pendingRequestId:AtomicReference<String?>,private val pendingHash:AtomicReference<String?>,private val key:String):() -> Unit{
    override fun invoke(){ MainActivity.sendServiceMessage(sending,delivered,input,statusView,activity,pendingRequestId,pendingHash,key) }
}
