/*
 * Checks LocalStore on Robolectric's application context. Values stay apart per owner scope, while
 * the catalog key is visible under every scope. An existing version 1 database is upgraded when
 * the store opens it, which moves its rows under an owner prefix and stores them encoded.
 */
package com.valnozo.nativeapp

import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * 32 characters, the same length as the hex MD5 owner ids that StandInServer returns.
     */
    private val alice = "a".repeat(32)

    @Test
    fun scopesKeepOwnersApartButShareCatalog() {
        val store = LocalStore(context)
        store.setScope(alice)
        store.put("draft|DE-WORK", "甲")
        store.put("catalog", "[]")
        store.setScope("b".repeat(32))
        assertNull(store.get("draft|DE-WORK"))
        assertEquals("[]", store.get("catalog"))
        store.setScope(alice)
        assertEquals(listOf("draft|DE-WORK"), store.keys("draft|"))
        store.delete("draft|DE-WORK")
        assertNull(store.get("draft|DE-WORK"))
    }

    @Test
    fun legacyRowsMoveEncodedAndBadValuesReadAsNull() {
        // Builds a version 1 database with plain rows before LocalStore first opens the file,
        // including one prefixed enc1: whose value must read back as null.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("valnozo_native_v4.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY NOT NULL, v TEXT NOT NULL)")
            db.execSQL("INSERT INTO kv VALUES ('catalog','[1]'),('note','明文'),('broken','enc1:%%%')")
            db.version = 1
        }
        val store = LocalStore(context)
        assertEquals("[1]", store.get("catalog"))
        assertEquals("明文", store.get("note"))
        assertNull(store.get("broken"))
        // Reads the raw table to show that the old note now sits under owner|anon|note, stored as
        // SecureLocal.encode of its text.
        store.readableDatabase.rawQuery("SELECT k,v FROM kv WHERE k='owner|anon|note'", null).use {
            it.moveToFirst()
            assertEquals(SecureLocal.encode("明文"), it.getString(1))
        }
    }
}
