package com.valnozo.nativeapp

import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicReference

class GuidedStepAdvance(private val next:Function0<Unit>,private val step:AtomicReference<Int?>,private val activity:MainActivity,private val code:String,private val name:String,private val fieldIds:List<*>,private val answers:LinkedHashMap<*,*>,private val done:AtomicReference<Boolean?>):Function0<Unit>{
    override fun invoke(){ MainActivity.advanceGuidedStep(next,step,activity,code,name,fieldIds,answers,done) }
}
