/*
 * Holds everything needed to save one form draft, so that a button can keep it and hand it all to
 * MainActivity.saveDraftToServer when clicked.
 */
package com.valnozo.nativeapp

import org.json.JSONObject

class DraftSaveClick(private val activity:MainActivity,private val draftKey:String,private val code:String,private val name:String,private val schemaId:String,private val values:JSONObject,private val assistance:JSONObject):() -> Unit{
    override fun invoke(){ MainActivity.saveDraftToServer(activity,draftKey,code,name,schemaId,values,assistance) }
}
