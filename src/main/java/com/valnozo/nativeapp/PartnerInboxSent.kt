/*
 * Renders the received inbox array through MainActivity.showPartnerInbox, the same path that
 * PartnerInboxRefreshed uses, so both share one last-snapshot reference and one container.
 */
package com.valnozo.nativeapp

import android.widget.LinearLayout
import java.util.concurrent.atomic.AtomicReference
import org.json.JSONArray

internal class PartnerInboxSent(private val lastSnapshot:AtomicReference<String?>,private val messagesContainer:LinearLayout,private val activity:MainActivity):(JSONArray) -> Unit{
    override fun invoke(items:JSONArray){ MainActivity.showPartnerInbox(lastSnapshot,messagesContainer,activity,items) }
}
