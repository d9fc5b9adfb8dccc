package start

import com.example.hbanddiagnostic.App
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication

/**
 * The host's start (README), through the job tests' harness: the cloud stand-in (-Dcloud.file, default
 * stubs/cloud.json; HTTP and HTTPS for the names the app fixes) and the watch stand-in (-Dwatch.file, default
 * stubs/watch.json) come up, then Android creates PsaimApp (lazily, on the first getApplication()), Bluetooth
 * turns on and MainActivity is launched, with -Dlink=psaim-pair://… as the launch intent's data when given; the
 * main looper runs the app's own start-up, the texts on screen are printed, and the stand-ins stop.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() = App(
        link = System.getProperty("link")?.takeIf { it.isNotBlank() }, bluetooth = true,
        watchFile = System.getProperty("watch.file", "stubs/watch.json"), seed = System.getProperty("cloud.file", "stubs/cloud.json"),
    ).use { app ->
        app.run(7.0)
        app.texts().forEach { println("SCREEN | $it") }
    }
}
