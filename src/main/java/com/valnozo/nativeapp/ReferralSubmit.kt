package com.valnozo.nativeapp

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

class ReferralSubmit(private val firstInput:EditText,private val secondInput:EditText,private val thirdInput:EditText,private val fourthInput:EditText,private val statusView:TextView,private val checkBox:CheckBox,private val activity:MainActivity):Function0<Unit>{
    override fun invoke(){ MainActivity.applyFormInput(firstInput,secondInput,thirdInput,fourthInput,statusView,checkBox,activity) }
}
