/*
 * Holds the referral form's name, phone, email and service inputs, its status view and consent
 * checkbox as a () -> Unit that forwards them to MainActivity.submitReferral.
 */
package com.valnozo.nativeapp

import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

class ReferralSubmit(private val nameInput:EditText,private val phoneInput:EditText,private val emailInput:EditText,private val serviceInput:EditText,private val statusView:TextView,private val consentBox:CheckBox,private val activity:MainActivity):() -> Unit{
    override fun invoke(){ MainActivity.submitReferral(nameInput,phoneInput,emailInput,serviceInput,statusView,consentBox,activity) }
}
