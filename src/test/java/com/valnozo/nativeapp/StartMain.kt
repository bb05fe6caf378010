/*
 * Manual entry point that starts StandInServer, launches the app against it and prints every
 * visible text. It then draws the decor view with native graphics into target/screen.png, so the
 * PNG shows the rendered screen, and stops the server.
 */
package com.valnozo.nativeapp

import android.graphics.Bitmap
import android.graphics.Canvas
import com.valnozo.stub.StandInServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Starts the app in its host: `mvn -B test -Dtest=StartMain` (not part of the normal test run). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartMain {
    @Test
    fun start() {
        val server = StandInServer().start()
        val app = launch(server)
        app.settle()
        println(app.texts().joinToString("\n"))
        val window = app.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.stop()
    }
}
