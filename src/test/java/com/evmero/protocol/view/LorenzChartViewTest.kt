package com.evmero.protocol.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import android.view.ViewGroup
import com.evmero.protocol.model.datas.HRVOriginData
import com.evmero.protocol.model.datas.TimeData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LorenzChartViewTest {
    @Test
    fun eachRrIntervalIsPlottedAgainstTheNextOnTheCurrentDraw() {
        val view = LorenzChartView(RuntimeEnvironment.getApplication(), null)
        view.layoutParams = ViewGroup.LayoutParams(400, 300)
        view.setDotColor(Color.RED)
        view.setDotSize(8)
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY))
        view.layout(0, 0, 400, 300)
        fun centre(): Int = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(202, 153)

        // RR 1000 ms then 1000 ms (the watch counts in 10 ms) on a 0..2000 ms scale: one dot in the middle of the plot
        view.updateData(listOf(HRVOriginData(TimeData(10, 0), 60, 0, intArrayOf(100, 100)), HRVOriginData(TimeData(10, 5), 58, 0, null)))
        assertEquals(Color.RED, centre())
        view.updateData(emptyList())
        assertEquals(Color.WHITE, centre())

        // a measure that leaves the size at three quarters of the width asks for no further layout
        view.measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY))
        assertFalse(view.isLayoutRequested)
        // a larger size draws the chart over all of it
        view.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(450, MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 450)
        assertEquals(Color.WHITE, Bitmap.createBitmap(600, 450, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }.getPixel(480, 300))
    }
}
