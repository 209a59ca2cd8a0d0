/*
 * Renders the first-launch consent dialog without a device: the dialog's texts are printed, and
 * its window's decor view is drawn into an ARGB bitmap that is saved as a PNG. NATIVE graphics
 * mode makes the Canvas draw real pixels.
 */
package com.bribebex.iot

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * The start: `mvn -B test -Dtest=StartApp`. Robolectric plays the host: it creates App from the
 * manifest and launches WelcomeActivity as the launcher would; this prints what the screen shows and
 * writes the window to target/start-app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        launch(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        ShadowLooper.idleMainLooper()
        val dialog = consentDialog()
        println("Title:   " + dialog.tvDialogTitle.text)
        println("Message: " + dialog.tvAlertDialogContent.text)
        println("Buttons: [" + dialog.tvDialogBtnLeft.text + "] [" + dialog.tvDialogBtnRight.text + "]")
        val view = dialog.window!!.decorView
        // The decor view must already be laid out, because createBitmap throws on a zero width or
        // height.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, so the file lands under the directory the
        // test runs from.
        val png = File("target/start-app.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen:  " + png.absolutePath)
    }
}
