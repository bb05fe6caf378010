/*
 * Holds the guided-fill state that a confirm button needs and passes it to
 * MainActivity.advanceGuidedStep. That step either moves to the next question or writes every
 * answer into the stored draft.
 */
package com.valnozo.nativeapp

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference

class GuidedStepAdvance(private val next:() -> Unit,private val step:AtomicReference<Int>,private val activity:MainActivity,private val code:String,private val name:String,private val fieldIds:List<String>,private val answers:LinkedHashMap<String,String>,private val done:AtomicReference<Boolean>):() -> Unit{
    override fun invoke(){ MainActivity.advanceGuidedStep(next,step,activity,code,name,fieldIds,answers,done) }
}
