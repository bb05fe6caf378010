/*
 * Binds one project row to MainActivity.selectProject, passing the row's project object, its
 * index, the chat key, the preferences and their key, and the clicked view.
 */
package com.valnozo.nativeapp

import android.content.SharedPreferences
import android.view.View
import org.json.JSONObject

class ProjectRowClick(private val project:JSONObject,private val index:Int,private val chatKey:String,private val preferences:SharedPreferences,private val prefKey:String,private val activity:MainActivity,private val projectId:String):View.OnClickListener{
    override fun onClick(view:View){ MainActivity.selectProject(project,index,chatKey,preferences,prefKey,activity,projectId,view) }
}
