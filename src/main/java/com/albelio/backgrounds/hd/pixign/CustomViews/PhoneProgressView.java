/*
 * Spinner view drawn over the progressbar background: a white ring with an orange arc that keeps
 * growing. init sets up paints and dp sizes, then posts invalidateAllValues, which computes
 * geometry from the laid-out size. The init flag stays false until that posted task runs, and
 * onDraw draws the ring only after it is set. Each onDraw advances the arc by 6 degrees and calls
 * updateSweepAngle, which waits 10 ms and invalidates; this triggers the next onDraw and keeps the
 * animation looping. Animation start and end callbacks are forwarded to an optional listener.
 */
package com.albelio.backgrounds.hd.pixign.CustomViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.albelio.backgrounds.hd.pixign.R;

import java.util.concurrent.TimeUnit;

public class PhoneProgressView extends ImageView {

    final String TAG = PhoneProgressView.class.getSimpleName();

    public PhoneProgressView(Context context) {
        super(context);
        init();
    }

    public PhoneProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhoneProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    Paint paint,circlePaint;
    float rectHeight =7, dividerSize =2;
    int rectCount=10,currentRects =1;
    /**
     * Gates drawing until the posted geometry setup has run.
     */
    boolean init = false;
    Rect dirty;
    float insideRectHeight,insideRectWidth,centerX,paddingInsidePictureBottom,paddingInsidePictureTop
            ,drawPositionLeft,drawPositionRight,drawPositionBottom,drawPositionTop,lastRectanglePosition,sourceHeight;
    int pxPadding;
    Rect[] rects;
    float strokeWidth = 0,circleCenter;

    RectF rectArc;
    float angle;

    void init() {

        setBackgroundResource(R.drawable.progressbar);

        // convert dps to pxs
        rectHeight = (int) getPixelsByDp(3);
        // 0.5 dp is truncated to whole pixels and never allowed below 2; at density 3, 1.5 becomes
        // 1, then 2.
        dividerSize = (int) getPixelsByDp(.5f);
        if (dividerSize < 2) {
            dividerSize = 2;
        }
        // Only top padding is read; invalidateAllValues subtracts it twice, treating bottom
        // padding as equal.
        pxPadding = getPaddingTop();
        paint = new Paint();
        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        int colorWhite = getResources().getColor(android.R.color.white);
        paint.setColor(colorWhite);
        circlePaint.setColor(colorWhite);
        circlePaint.setAntiAlias(true);

        // Runs later on the UI thread, by which time width and height are normally set. Before
        // that, onDraw skips the ring.
        post(new Runnable() {
            @Override
            public void run() {

                invalidateAllValues();

                init = true;
            }
        });
    }

    /**
     * Geometry is in 66ths of the padded height. At 132 px with no padding, the inner rect is 86
     * high and 62 wide, with 30 px below and 16 px above it. Values are computed once, so a later
     * size change needs another call.
     */
    public void invalidateAllValues() {

        centerX = getWidth()/2f;

        sourceHeight = getHeight() - (pxPadding*2);

        insideRectHeight = ((sourceHeight * 43) / 66);
        insideRectWidth  = ((sourceHeight * 31) / 66);
        paddingInsidePictureBottom = ((sourceHeight * 15) / 66);
        paddingInsidePictureTop = ((sourceHeight * 8) / 66);
        drawPositionLeft = centerX - insideRectWidth/2 + 4;
        drawPositionRight = centerX + insideRectWidth/2 - 4;
        drawPositionTop = pxPadding + paddingInsidePictureTop;
        drawPositionBottom = getHeight() - pxPadding - paddingInsidePictureBottom;
        lastRectanglePosition = drawPositionBottom -dividerSize;
        // With 3 dp bars of 9 px and 2 px dividers, (86-2)/11 = 7.6 truncates to 7.
        rectCount =(int)((insideRectHeight - dividerSize)/(rectHeight+dividerSize));

        Log.d(TAG,"view width " +   getWidth() + " height " + getHeight());

        // Set only on the first call; integer division gives 10 for a 130 px width.
        if(strokeWidth==0)strokeWidth = getWidth() / 12;

        circlePaint.setStrokeWidth(strokeWidth);


        // Used as both x and y of the center, so the ring assumes a square view. The radius is
        // reduced by half the stroke so the stroke stays inside.
        circleCenter = getWidth()/2;
        // Inset by half the stroke so the arc lines up with the ring.
        rectArc = new RectF(strokeWidth / 2, strokeWidth /2, getWidth() - strokeWidth / 2, getHeight() - strokeWidth /2);


    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

            Log.d(TAG,"onDraw rects to draw " +   currentRects);

        if(init) {

            circlePaint.setColor(getResources().getColor(android.R.color.white));
            canvas.drawCircle(circleCenter,circleCenter,circleCenter - strokeWidth/2,circlePaint);

            // Steps 6, 12 … 360, then resets to 0, so one full sweep lasts 61 frames.
            angle = (angle<360)? angle+6: 0;
            updateSweepAngle();

            circlePaint.setColor(getResources().getColor(android.R.color.holo_orange_light));

            // Starts at 0 degrees (3 o'clock) and sweeps clockwise.
            canvas.drawArc(rectArc, 0, angle, false, circlePaint);

            // Cycles 1 through rectCount, one step per frame.
            if(currentRects == rectCount){
                currentRects = 1;
            }else currentRects++;

        }
    }

    /**
     * Converts dp to pixels with the display density; 3 dp at density 2 gives 6 px.
     */
    private float getPixelsByDp(float dp) {
        Resources r = getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, r.getDisplayMetrics());

        return px;
    }


    private Animation.AnimationListener mListener;

    public void setAnimationListener(Animation.AnimationListener listener) {
        mListener = listener;
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (mListener != null) {
            mListener.onAnimationStart(getAnimation());
        }
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (mListener != null) {
            mListener.onAnimationEnd(getAnimation());
        }
    }


    /**
     * Blocks the calling thread for 10 ms, then requests another draw. Because onDraw calls this,
     * the view redraws continuously while drawing is enabled. An interrupt is only printed and
     * does not stop the loop.
     */
    public void updateSweepAngle() {
        try {
            TimeUnit.MILLISECONDS.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        invalidate();
    }

}
