/*
 * Checks that DefaultThreadPool runs each AsyncTask's doInBackground off the test's main thread
 * and delivers onComplete on the main looper. The latch counts the background runs. The main
 * looper runs the queued completions only once the test idles it.
 */
package com.evmero.protocol.util.thread

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DefaultThreadPoolTest {
    @Test
    fun tasksRunInBackgroundAndCompleteOnTheMainThread() {
        val main = Thread.currentThread()
        val ran = CountDownLatch(3)
        val workers = mutableListOf<Thread>()
        val results = mutableListOf<Any?>()
        repeat(3) { i ->
            DefaultThreadPool.getInstance().execute(object : ManagedThreadPool.AsyncTask {
                override fun doInBackground(): Any {
                    // The tasks can run at the same time, so adding to the shared list is
                    // synchronized.
                    synchronized(workers) { workers += Thread.currentThread() }
                    ran.countDown()
                    return i * 10
                }

                override fun onComplete(result: Any?) {
                    assertEquals(main, Thread.currentThread())
                    results += result
                }
            })
        }
        ran.await(5, TimeUnit.SECONDS)
        // The latch drops at countDown, before doInBackground returns, so this short wait lets the
        // workers post their completions before the looper is idled.
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(3, workers.size)
        workers.forEach { assertNotEquals(main, it) }
        // The results are sorted because the three tasks can finish in any order.
        assertEquals(listOf(0, 10, 20), results.map { it as Int }.sorted())
    }
}
