package com.valnozo.nativeapp

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

class PartnerApplicationSubmit(private val firstInput:EditText,private val secondInput:EditText,private val thirdInput:EditText,private val fourthInput:EditText,private val fifthInput:EditText,private val checkBox:CheckBox,private val statusView:TextView,private val sixthInput:EditText,private val activity:MainActivity):Function0<Unit>{
    override fun invoke(){ MainActivity.applyExtendedFormInput(firstInput,secondInput,thirdInput,fourthInput,fifthInput,checkBox,statusView,sixthInput,activity) }
}
