/*
 * Reruns the catalog search on every text change by passing the new text, together with the shared
 * query, shown-count, grid and more-button state, to MainActivity.catalogUpdate.
 */
package com.valnozo.nativeapp

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.GridLayout
import java.util.concurrent.atomic.AtomicReference

class CatalogSearchWatcher internal constructor(private val results:GridLayout,private val shown:AtomicReference<Int>,private val lastQuery:AtomicReference<String>,private val activity:MainActivity,private val pageSize:Int,private val columns:Int,private val more:Button):TextWatcher{
    /**
     * A null CharSequence becomes the string "null" through Kotlin's nullable toString, so it
     * would be searched as that text.
     */
    override fun onTextChanged(s:CharSequence?,start:Int,before:Int,count:Int){ MainActivity.catalogUpdate(results,shown,lastQuery,activity,pageSize,columns,more,s.toString()) }
    override fun afterTextChanged(s:Editable?){}
    override fun beforeTextChanged(s:CharSequence?,start:Int,count:Int,after:Int){}
}
