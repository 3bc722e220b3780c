package net.sybetec.piecontrols.ui

import android.os.Looper
import androidx.compose.ui.awt.ComposeWindow
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.test.setMain
import net.sybetec.piecontrols.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The app's start: Robolectric, the Android host here, launches MainActivity, and Compose Desktop
 * shows the content it set in a window; Android's main looper runs until the window is closed.
 * Its name keeps it out of the normal test run (see README.md, Run).
 */
@RunWith(RobolectricTestRunner::class)
class PieControlsLauncher {

    @Test
    fun run() {
        // Robolectric's runner makes AWT headless, and Compose Desktop's window wants its main
        // dispatcher to be Swing's.
        System.setProperty("java.awt.headless", "false")
        // setup() takes MainActivity through create, start and resume, so its setContent has run
        // before the window asks for content.
        Dispatchers.setMain(Dispatchers.Swing)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val closed = CountDownLatch(1)
        SwingUtilities.invokeLater {
            ComposeWindow().apply {
                title = activity.getString(R.string.app_name)
                setSize(480, 900)
                // windowClosed is only sent once the window is disposed, so closing must dispose
                // it or the loop below never ends.
                defaultCloseOperation = WindowConstants.DISPOSE_ON_CLOSE
                // Throws if MainActivity never called setContent.
                setContent { activity.content!!() }
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosed(e: WindowEvent) = closed.countDown()
                })
                isVisible = true
            }
        }
        val looper = shadowOf(Looper.getMainLooper())
        // Android's main looper runs here, in 20 ms steps of Robolectric's clock, until the window
        // closes.
        while (!closed.await(20, TimeUnit.MILLISECONDS)) looper.idleFor(Duration.ofMillis(20))
    }
}
