/*
 * Draws a horizontal timeline of filled blocks from a series of millisecond timestamps. setTimes
 * copies a window of the caller's array and requests a redraw. onDraw maps the span from the first
 * entry's time to the current clock onto the view width. An entry's absolute value is its time,
 * and a negative sign marks the start of a block that runs to the next entry, or to the right edge
 * when it is the last entry.
 */
package com.taltaren.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

public class TimeChartView extends View
{
    private final static String TAG = "TimeChartView";

    public TimeChartView(Context context)
    {
        this(context, null);
    }

    public TimeChartView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public TimeChartView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }


    /**
     * Set only by setTimes; a null or empty array draws nothing.
     */
    long[] mTimes = null;

    @Override protected synchronized void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        if( mTimes == null || mTimes.length <= 0 )
            return;

        // For example, a first entry of 1000 and a clock of 11000 give a 10000 ms range; with a
        // width of 500, an entry of -3000 followed by 5000 fills x from 100 to 200.
        long timeRange = System.currentTimeMillis() - Math.abs(mTimes[0]);
        if( timeRange < 1000 )  // do not show fist second
            return;

        try
        {
            int width = canvas.getWidth();

            Paint algPnt = new Paint();
            algPnt.setStyle(Paint.Style.FILL);
            algPnt.setColor(Color.argb(255, 252, 99, 63));

            Rect rect = new Rect();

            rect.top = 0;
            rect.bottom = canvas.getHeight();
            rect.left = 0;
            rect.right = 0;

            // negative entries mark the start of a block that lasts until the next entry
            for( int i = 0; i < mTimes.length - 1; i++ )
            {
                if( mTimes[i] < 0 )
                {
                    long start2startms = Math.abs(mTimes[i]) - Math.abs(mTimes[0]);
                    rect.left = (int) (start2startms * width / timeRange);
                    rect.right = (int) ((Math.abs(mTimes[i + 1]) - Math.abs(mTimes[0])) * width / timeRange);

                    // A block too short to span a pixel is widened to 1 pixel so it stays visible.
                    if( rect.right == rect.left ) rect.right++;

                    canvas.drawRect(rect, algPnt);
                }
            }
            if( mTimes[mTimes.length - 1] < 0 )
            {   // fill last block to max
                rect.left = (int) ((Math.abs(mTimes[mTimes.length - 1]) - Math.abs(mTimes[0])) * width / timeRange);
                rect.right = canvas.getWidth();

                canvas.drawRect(rect, algPnt);

            }

        }
        catch( Exception e )
        {
        }
    }

    public void setTimes(long[] times, int start, int len)
    {
        if( start >= times.length )
            return;

        // The copy stops at the array end: with length 10, start 8 and len 5, only entries 8 and 9
        // are copied; a start at or past the end keeps the previous data.
        mTimes = Arrays.copyOfRange(times, start, start + (start + len > times.length ? times.length - start : len));

        invalidate();
    }
}
