/*
 * Helpers that drive MainActivity the way a user would. point writes the server URL into the app's
 * preferences, launch starts the activity after that, and the view helpers search the window's
 * view tree by visible text or by hint. await and settle idle the main looper between checks so
 * that work the app posted to the main thread gets to run.
 */
package com.valnozo.nativeapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.valnozo.stub.StandInServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * commit writes synchronously, so the URL is stored before the activity reads it.
 */
fun point(url: String) = RuntimeEnvironment.getApplication().getSharedPreferences("valnozo", 0).edit().putString("server", url).commit()

fun launch(server: StandInServer): MainActivity {
    point(server.url)
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

fun View.tree(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).tree() } } ?: emptyList())
fun MainActivity.views() = window.decorView.tree()
fun MainActivity.texts() = views().filter { it is TextView && it !is EditText && it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }
/**
 * Matches by prefix and clicks the last match in tree order. signIn relies on this to hit the
 * form's 登录 button once the form is open.
 */
fun MainActivity.click(text: String) = views().last { it is TextView && it !is EditText && it.text.startsWith(text) }.performClick()
fun MainActivity.field(hint: String, nth: Int = 0) = views().filterIsInstance<EditText>().filter { it.hint == hint }[nth]
fun MainActivity.type(hint: String, value: String, nth: Int = 0) = field(hint, nth).setText(value)

fun MainActivity.await(text: String) {
    // Up to 500 rounds with a 10 ms sleep each, roughly 5 s plus idle time, before failing with
    // the texts that are visible. The match is by substring.
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        if (texts().any { text in it }) return
        Thread.sleep(10)
    }
    throw AssertionError("not shown: $text in ${texts()}")
}

/**
 * About 30 rounds of 10 ms, used when no new text can be awaited.
 */
fun MainActivity.settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }

fun MainActivity.signIn(account: String) {
    click("登录")
    type("账号", account)
    type("密码", "secret")
    click("登录")
    await("已登录")
}
