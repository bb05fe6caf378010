/*
 * Holds one guided-fill question's input box together with the shared answer map, field order and
 * completion flag. When invoked, it passes them all to MainActivity.submitGuidedAnswer, which
 * records the trimmed answer.
 */
package com.valnozo.nativeapp

import android.widget.EditText
import android.widget.TextView
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference

class GuidedAnswerSubmit(private val answers:LinkedHashMap<String,String>,private val fieldId:String,private val input:EditText,private val statusView:TextView,private val fieldIds:List<String>,private val done:AtomicReference<Boolean>,private val code:String,private val name:String,private val activity:MainActivity):() -> Unit{
    override fun invoke(){ MainActivity.submitGuidedAnswer(answers,fieldId,input,statusView,fieldIds,done,code,name,activity) }
}
