/*
 * Draws a Lorenz scatter plot over axes labelled RRN(ms) and RRN+1(ms) and a diagonal reference
 * line: each dot puts one value on x and the next value on y. updateData fills lorenzData through
 * HrvScoreUtil and invalidates. onDraw repaints everything into an offscreen bitmap that matches
 * the view size, then copies it to the screen. onMeasure keeps the layout height at three quarters
 * of the width, and the setters change the paints directly, converting dp sizes to pixels.
 */
package com.evmero.protocol.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.evmero.protocol.model.datas.HRVOriginData;
import com.evmero.protocol.util.HrvScoreUtil;

import java.util.List;

public class LorenzChartView extends View {

    private Bitmap buffer = null;
    private Canvas bufferCanvas = null;

    private int viewWidth;
    private int viewHeight;

    private int lineWidth = 2;
    private int dotSize = 1;
    private int dotColor;
    private int lineColor;
    private int textColor = 0;

    /**
     * The pixel inset of the plot area. drawAxes resets it to 1.2 times the width of "2000" on
     * every draw, so 20 applies only before the first draw.
     */
    private float margin = 20;

    // Chart item data
    private double[] lorenzData = null;

    private Paint linePaint;
    private Paint textPaint;
    private Paint dotPaint;

    /**
     * Kept for dpToPx, which reads the display density when the setters convert dp values.
     */
    Context context = null;

    public LorenzChartView(Context context, AttributeSet attr) {
        super(context, attr);

        this.context = context;
        dotColor = Color.parseColor("#ec1a3b");
        lineColor = Color.parseColor("#888888");
        textColor = Color.parseColor("#888888");

        initPaints();
    }

    /**
     * Returns the largest value but never less than 2000, so small data still uses a 0..2000
     * scale; {800, 2500} gives 2500, and fractions are truncated.
     */
    private int findMaxValue(double[] data) {
        double maxValue = 2000;
        for (int i = 0; i < data.length; i++) {
            if (data[i] > maxValue)
                maxValue = data[i];
        }

        return (int) maxValue;
    }

    /**
     * Multiplies by densityDpi/160: at 480 dpi an input of 6 gives 18.
     */
    private float dpToPx(float value, Context context) {
        float density = context.getResources().getDisplayMetrics().densityDpi;
        return value * (density / (float) DisplayMetrics.DENSITY_DEFAULT);
    }


    /**
     * Maps 0..max onto margin..viewWidth-margin: with width 1000, margin 60 and max 2000, a value
     * of 1000 lands at 60 + 0.5 × 880 = 500.
     */
    private float toX(double x, int max) {
        return margin + (float) x / max * (viewWidth - 2 * margin);
    }


    /**
     * Uses the same scaling as toX but flipped, since canvas y grows downward: 0 sits at
     * viewHeight - margin and max sits at margin.
     */
    private float toY(double y, int max) {
        return viewHeight - margin - (float) y / max * (viewHeight - 2 * margin);
    }

    private void initPaints() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.FILL);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setColor(lineColor);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(5);
        textPaint.setTextSize(35);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStyle(Paint.Style.FILL);
        dotPaint.setColor(dotColor);
        dotPaint.setAntiAlias(true);
        dotPaint.setStrokeWidth(1);
    }

    private void drawAxes(Canvas canvas) {
        String text = "2000";

        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        int textWidth = rect.width();
        int textHeight = rect.height();

        // toX and toY read this margin, so axes must be drawn before dots; a larger text size
        // widens the margin and shrinks the plot.
        margin = 1.2F * textWidth;

        /**
         * Y-axis
         */
        canvas.drawText(text, 0, textWidth, textPaint);

        canvas.save();
        // Rotating 90 degrees about the label's start point makes RRN+1(ms) run vertically along
        // the left side; save and restore keep the rotation off later drawing.
        canvas.rotate(90, textWidth / 4, (viewHeight / 2) - margin);
        canvas.drawText("RRN+1(ms)", textWidth / 4, (viewHeight / 2) - margin, textPaint);
        canvas.restore();

        /**
         * X-axis
         */
        canvas.drawText("0", textWidth / 2, viewHeight - textHeight, textPaint);
        canvas.drawText("RRN(ms)", ((viewWidth - margin * 2) / 2) + margin - textWidth / 2, viewHeight - textHeight, textPaint);
        canvas.drawText(text, viewWidth - textWidth, viewHeight - textHeight, textPaint);

        /**
         * Draw Line
         */
        // Y axis
        canvas.drawLine(margin, viewHeight - margin, margin, margin, linePaint);

        // X axis
        canvas.drawLine(margin, viewHeight - margin, viewWidth - margin + margin, viewHeight - margin, linePaint);

        // Diagonal line
        canvas.drawLine(margin, viewHeight - margin, viewWidth - margin, margin, linePaint);
    }

    /**
     * One max from the whole array scales both axes. Dots pair each value with the next, so n
     * values give n - 1 dots and a single value gives none.
     */
    private void drawDots(Canvas canvas, double[] data) {
        int max = findMaxValue(data);

        for (int i = 0; i < data.length - 1; i++) {
            canvas.drawCircle(toX(data[i], max), toY(data[i + 1], max), dotSize, dotPaint); // draw Dot
        }
    }

    private void ensureBitmap() {
        // Sized from the measured size, and made again when that size changes.
        if (buffer == null || buffer.getWidth() != viewWidth || buffer.getHeight() != viewHeight) {
            // createBitmap throws for a zero width or height, so onDraw relies on a nonzero
            // measured size.
            buffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            bufferCanvas = new Canvas(buffer);
        }
    }

    private void drawChart(Canvas canvas) {
        // The white fill clears the previous frame before the axes and dots are drawn over it.
        bufferCanvas.drawColor(Color.WHITE);
        drawAxes(canvas);
        if (lorenzData != null && lorenzData.length > 0) {
            drawDots(canvas, lorenzData);
        }
    }

    public void setLineWidth(int lineWidth) {
        linePaint.setStrokeWidth(dpToPx(lineWidth, context));
    }

    public void setDotSize(int dotSize) {
        // The result is truncated to whole pixels, so 1 dp at 240 dpi gives 1 rather than 1.5.
        this.dotSize = (int) dpToPx(dotSize, context);
    }

    public void setDotColor(int dotColor) {
        dotPaint.setColor(dotColor);
    }

    public void setLineColor(int lineColor) {
        linePaint.setColor(lineColor);
    }

    public void setTextColor(int textColor) {
        textPaint.setColor(textColor);
    }

    public void setTextSize(int textSize) {
        textPaint.setTextSize(dpToPx(textSize, context));
    }

    private void updateLayoutParams() {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Integer division runs first, so a width of 1001 gives 250 × 3 = 750.
        int height = viewWidth / 4 * 3;
        // Returning when the params already match keeps the invalidate and requestLayout below
        // from starting yet another measure pass.
        if (params.width == viewWidth && params.height == height) return;
        params.width = viewWidth;
        params.height = height;
        setLayoutParams(params);

        invalidate();
        requestLayout();
    }

    public void updateData(List<HRVOriginData> datas) {
        new HrvScoreUtil();
        // Replaces the whole dataset; since invalidate is called directly, this must run on the UI
        // thread.
        lorenzData = HrvScoreUtil.getLorenData(datas);
        this.invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ensureBitmap();
        // The buffer is redrawn before it is shown, so each frame displays the current data.
        drawChart(bufferCanvas);
        canvas.drawBitmap(buffer, 0, 0, new Paint());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Needs layout params to be set already, and it requests another layout pass when they
        // change.
        updateLayoutParams();

        setMeasuredDimension(viewWidth, viewHeight);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
