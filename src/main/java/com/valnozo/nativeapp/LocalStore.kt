/*
 * Stores string pairs in one SQLite table, prefixing each key with the current owner scope and
 * encoding each value through SecureLocal. Every key except catalog becomes owner|scope|key, while
 * catalog maps to global|catalog for all scopes. setScope decides which owner later calls reach.
 * Each open moves rows lacking either prefix under the anon owner and encodes values that lack the
 * enc1: prefix.
 */
package com.valnozo.nativeapp

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class LocalStore(ctx: Context) : SQLiteOpenHelper(ctx, "valnozo_native_v4.db", null, 1) {
    private var scope = "anon"

    fun setScope(owner: String) {
        // Accepts only "anon" or 32 lowercase hex characters, so the scope cannot add a |
        // separator or a LIKE wildcard to physical keys.
        require(owner.matches(Regex("anon|[a-f0-9]{32}")))
        scope = owner
    }

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE kv (k TEXT PRIMARY KEY NOT NULL, v TEXT NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        db.beginTransaction()
        try {
            // Reads all rows first, so the cursor is closed before rows are inserted and deleted.
            val rows = db.rawQuery("SELECT k,v FROM kv", null).use { cursor ->
                buildList {
                    while (cursor.moveToNext()) add(cursor.getString(0) to cursor.getString(1))
                }
            }
            // Moves unscoped legacy rows into the global/anonymous namespaces and encodes plain values.
            rows.forEach { (key, raw) ->
                if (!key.startsWith("global|") && !key.startsWith("owner|")) {
                    val target = if (key == "catalog") "global|catalog" else "owner|anon|$key"
                    val encoded = if (raw.startsWith("enc1:")) raw else SecureLocal.encode(raw)
                    db.execSQL("INSERT OR REPLACE INTO kv(k,v) VALUES(?,?)", arrayOf(target, encoded))
                    // The delete runs inside the same transaction as the insert, so an exception
                    // rolls back both and leaves the old rows in place.
                    db.delete("kv", "k=?", arrayOf(key))
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun physical(k: String) = if (k == "catalog") "global|catalog" else "owner|$scope|$k"

    fun put(k: String, v: String) =
        writableDatabase.execSQL(
            "INSERT OR REPLACE INTO kv (k,v) VALUES (?,?)",
            arrayOf(physical(k), SecureLocal.encode(v))
        )

    fun get(k: String) = readableDatabase.rawQuery(
        "SELECT v FROM kv WHERE k=?",
        arrayOf(physical(k))
    ).use { cursor ->
        if (cursor.moveToFirst()) {
            try {
                SecureLocal.decode(cursor.getString(0))
            } catch (e: Exception) {
                // A value that fails to decode reads as missing, the same as an absent key.
                null
            }
        } else null
    }

    fun keys(prefix: String): List<String> {
        val fullPrefix = physical(prefix)
        return readableDatabase.rawQuery(
            "SELECT k FROM kv WHERE k LIKE ? ORDER BY k DESC",
            arrayOf("$fullPrefix%")
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.getString(0).removePrefix("owner|$scope|"))
            }
        }
    }

    fun delete(k: String) {
        writableDatabase.delete("kv", "k=?", arrayOf(physical(k)))
    }
}
