package com.example.hbanddiagnostic

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.node.RootForTest
import androidx.startup.InitializationProvider
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import cloud.CloudServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.Closeable
import java.io.File
import java.time.Duration

/**
 * The app as a user meets it: the cloud stand-in (HTTP and the fixed names over HTTPS) and the watch
 * stand-in up, Bluetooth on or off, then PsaimApp (created lazily, see robolectric.properties) and MainActivity
 * launched by Android (with [link] as the launch intent's data when given). Taps and typing go through the
 * Compose semantics tree.
 */
class App(
    link: String? = null, bluetooth: Boolean = false, selfTest: Boolean = false,
    watchFile: String = "stubs/watch.json", seed: String = "stubs/cloud.json",
) : Closeable {
    val cloud: CloudServer = CloudServer(File(seed)).start().startTls(443, File("target/cloud/cloud.p12"))
    private val controller: org.robolectric.android.controller.ActivityController<MainActivity>
    val activity: MainActivity

    init {
        System.setProperty("watch.file", watchFile)
        // Frames come 16 ms apart as the clock advances, so running animations let the looper go idle.
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16))
        // Robolectric's adapter comes with the application, which it creates here, the stand-ins being up; Bluetooth
        // then turns on as Android does it, state and broadcast, before the activity starts.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth)
        if (bluetooth) RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.ACCESS_COARSE_LOCATION", "android.permission.POST_NOTIFICATIONS"
        )
        val intent = link?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) }
            ?: Intent(Intent.ACTION_MAIN).takeIf { selfTest }
        intent?.putExtra("psaim_settingstest", selfTest)
        // Android starts the manifest's content providers (WorkManager's start-up) with the process; Robolectric leaves that to the caller.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.example.hbanddiagnostic.androidx-startup")
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        activity = controller.get()
        run()
    }

    /** Lets the app run for [seconds]: the main looper's clock, and the real threads its calls use. */
    fun run(seconds: Double = 3.0) {
        repeat((seconds * 10).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(15)
        }
    }

    /** The semantics nodes of the activity's window and of the dialogs and menus shown over it. */
    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) {
            out += n
            n.children.forEach(::walk)
        }
        fun roots(v: View) {
            if (v is RootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            if (v is ViewGroup) for (i in 0 until v.childCount) roots(v.getChildAt(i))
        }
        val windows = WindowManagerGlobal.getInstance()
        windows.viewRootNames.forEach { roots(windows.getRootView(it)) }
        return out
    }

    private fun SemanticsNode.text() =
        (config.getOrNull(SemanticsProperties.Text).orEmpty() + listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)))
            .joinToString(" ") { it.text }

    /** The texts on screen. */
    fun texts(): List<String> = nodes().map { it.text() }.filter { it.isNotEmpty() }

    fun shows(text: String) = texts().any { it.contains(text) }

    private fun find(text: String) = nodes().lastOrNull { it.text() == text } ?: error("no \"$text\" in ${texts()}")

    /** Whether the control that holds [text] can be tapped. */
    fun enabled(text: String): Boolean {
        var n: SemanticsNode? = find(text)
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        return n != null && !n.config.contains(SemanticsProperties.Disabled)
    }

    /** Taps the control that holds [text]. */
    fun tap(text: String) {
        var n: SemanticsNode? = find(text)
        while (n != null && !n.config.contains(SemanticsActions.OnClick)) n = n.parent
        checkNotNull(n) { "\"$text\" can't be tapped" }.config[SemanticsActions.OnClick].action!!.invoke()
        run(1.0)
    }

    /** Flips the switch beside [label]. */
    fun toggle(label: String) {
        val node = find(label)
        val siblings = checkNotNull(node.parent).children
        siblings.drop(siblings.indexOfFirst { it.id == node.id } + 1).first { it.config.contains(SemanticsActions.OnClick) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        run(1.0)
    }

    /** Types [value] into the text field that shows [hint] (its placeholder, label or current text). */
    fun type(hint: String, value: String) {
        var n: SemanticsNode? = find(hint)
        while (n != null && !n.config.contains(SemanticsActions.SetText)) n = n.parent
        checkNotNull(n) { "no field for \"$hint\"" }.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        run(0.5)
    }

    /** Opens [link] while the app runs, as Android hands a deep link to the running activity. */
    fun open(link: String) {
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        run()
    }

    /** The user leaves the app and comes back to it. */
    fun resume() {
        controller.pause().stop().restart().start().resume()
        run()
    }

    override fun close() = cloud.stop()
}
