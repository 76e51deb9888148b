/*
 * Starts the replacement server on the port named by the SERVER setting, the same setting
 * YYApplication reads at start-up, so the app's requests reach this server. It then shows the
 * launcher activity, lets it run for a while and saves a picture of it. NATIVE graphics mode lets
 * the decor view draw real pixels into the bitmap. The server is stopped in finally, even if
 * starting the activity or drawing fails.
 */
package com.taltenia.GongMing

import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import backend.BackendServer
import com.taltenia.GongMing.UI.Activity.Launch.YYLaunchScreenActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The program's start, run by the README's start command and left out of the test run: the
 * replacement server on the address the manifest's SERVER setting names, then the launcher
 * activity under Robolectric, and a PNG of the screen it shows in target/launch-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val setting = app.packageManager.getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
                .metaData.getString("SERVER")
        // Only the port is taken from the setting; the server keeps its data in
        // target/server-data.json.
        val server = BackendServer.start(Uri.parse(setting).port, File("target/server-data.json"))
        try {
            val activity = Robolectric.buildActivity(YYLaunchScreenActivity::class.java).setup().get()
            // About two seconds of main-looper time in 20 ms steps, with matching real sleeps so
            // the server and background threads can answer in between.
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                TimeUnit.MILLISECONDS.sleep(20)
            }
            val screen = activity.window.decorView
            // Sized to the laid-out decor view, so it captures the whole window as drawn.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/launch-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            server.stop()
        }
    }
}
