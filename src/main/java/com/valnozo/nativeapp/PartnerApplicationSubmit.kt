/*
 * Holds the partner application form's inputs, terms checkbox, status view and activity as a
 * no-argument function object, and each invoke passes them all to
 * MainActivity.submitPartnerApplication.
 */
package com.valnozo.nativeapp

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

class PartnerApplicationSubmit(private val organisationInput:EditText,private val contactInput:EditText,private val phoneInput:EditText,private val emailInput:EditText,private val cityInput:EditText,private val termsBox:CheckBox,private val statusView:TextView,private val noteInput:EditText,private val activity:MainActivity):() -> Unit{
    override fun invoke(){ MainActivity.submitPartnerApplication(organisationInput,contactInput,phoneInput,emailInput,cityInput,termsBox,statusView,noteInput,activity) }
}
