/*
 * Forwards each click on the catalog's more button to MainActivity.catalogShowMore, passing the
 * shared query and shown-count references so the next page continues from the current search.
 */
package com.valnozo.nativeapp

import android.view.View
import android.widget.Button
import android.widget.GridLayout
import java.util.concurrent.atomic.AtomicReference

class CatalogMoreClick(private val lastQuery:AtomicReference<String>,private val results:GridLayout,private val shown:AtomicReference<Int>,private val activity:MainActivity,private val pageSize:Int,private val columns:Int,private val more:Button):View.OnClickListener{
    override fun onClick(view:View){ MainActivity.catalogShowMore(lastQuery,results,shown,activity,pageSize,columns,more,view) }
}
