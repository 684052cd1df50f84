package com.torratec.lymouser

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app the way Android would, here in Robolectric, its host (LMStandInRun.startApp: the
 * launcher activity from the manifest, with the stand-in backend up and a device location set),
 * then writes a picture of the screen it reaches to target/screens/ and prints which activity is
 * showing. It is no test: surefire's includes leave it out, and the README's start command names it:
 *     mvn -B test -Dtest=LMAppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LMAppStart : LMStandInRun() {

    @Test
    fun start() {
        val activity = startApp()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screens", activity.javaClass.simpleName + ".png")
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Showing: " + activity.javaClass.name + " (picture: " + file.path + ")")
    }
}
