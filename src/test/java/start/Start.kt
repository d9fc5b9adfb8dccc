package start

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.startup.InitializationProvider
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import cloud.CloudServer
import com.example.hbanddiagnostic.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * The host's start (README): the cloud stand-in (stubs/cloud.json, HTTP and HTTPS for the names the app
 * fixes) and the watch stand-in (stubs/watch.json) come up, then Android creates PsaimApp (lazily, on the first
 * getApplication()), Bluetooth turns on and MainActivity is launched, with -Dlink=psaim-pair://… as the launch
 * intent's data when given; the main looper runs the app's own start-up, the texts on screen are printed, and
 * the stand-ins stop.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        System.setProperty("watch.file", System.getProperty("watch.file", "stubs/watch.json"))
        val cloud = CloudServer(File(System.getProperty("cloud.file", "stubs/cloud.json"))).start()
            .startTls(443, CloudServer.tls(File("target/cloud")))
        try {
            // Frames come 16 ms apart as the clock advances, so running animations (the scan) let the looper go idle.
            ShadowChoreographer.setPaused(true)
            ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
            // A phone that pairs a watch has Bluetooth on and has granted the app's permissions. Robolectric's adapter
            // comes with the application, created here; Bluetooth turns on as Android does it, state and broadcast.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
            RuntimeEnvironment.getApplication().sendBroadcast(
                Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS"
            )
            // Android starts the manifest's content providers (WorkManager's start-up) with the process; Robolectric leaves that to the caller.
            Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.hbanddiagnostic.androidx-startup")
            val link = System.getProperty("link")
            val intent = if (link.isNullOrBlank()) null else Intent(Intent.ACTION_VIEW, Uri.parse(link))
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(100)
            }
            val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).getChildAt(0) as RootForTest
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("SCREEN | ${it.text}") }
                n.children.forEach(::walk)
            }
            walk(root.semanticsOwner.unmergedRootSemanticsNode)
        } finally {
            cloud.stop()
        }
    }
}
