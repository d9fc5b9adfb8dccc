/*
 * Launches MainActivity bare through Robolectric, with no cloud or watch set up, and lets the main
 * looper run for three seconds. It then collects every text in the Compose semantics tree and
 * checks that the link screen is shown.
 */
package com.example.hbanddiagnostic

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun aFreshInstallStartsOnTheLinkScreen() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        // The content view's first child is the ComposeView, whose first child is the Compose
        // root; its semantics owner gives the node tree.
        val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ComposeView).getChildAt(0) as RootForTest
        val texts = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.children.forEach(::walk)
        }
        // Unmerged nodes are walked, so each text is read from its own node rather than merged
        // into a parent's.
        walk(root.semanticsOwner.unmergedRootSemanticsNode)
        println("TEXTS $texts")
        assertTrue(texts.toString(), "Link your account" in texts)
    }
}
