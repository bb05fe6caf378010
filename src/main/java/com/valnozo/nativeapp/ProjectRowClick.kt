package com.valnozo.nativeapp

import android.content.SharedPreferences
import android.view.View
import org.json.JSONObject

class ProjectRowClick(private val item:JSONObject,private val index:Int,private val key:String,private val preferences:SharedPreferences,private val prefKey:String,private val activity:MainActivity,private val value:String):View.OnClickListener{
    override fun onClick(view:View){ MainActivity.onPreferenceItemClick(item,index,key,preferences,prefKey,activity,value,view) }
}
