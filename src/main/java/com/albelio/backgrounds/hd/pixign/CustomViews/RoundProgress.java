/*
 * Circular progress view. Each frame draws an orange ring, the progressbar bitmap inside it, a
 * white arc of angle degrees and optional centered text. Geometry is recomputed from the current
 * size on every draw: the circle is centered horizontally at one third of the height.
 * setProgressPercentage sets the arc and the label. While rotate is true, each frame advances the
 * arc by 6 degrees and schedules the next frame through updateSweepAngle, so the arc spins; when
 * rotate is false, the set percentage stays shown.
 */
package com.albelio.backgrounds.hd.pixign.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.albelio.backgrounds.hd.pixign.R;
import com.albelio.backgrounds.hd.pixign.Util.Util;

import java.util.concurrent.TimeUnit;

public class RoundProgress extends ImageView {
    private float angle;
    private Paint paint;
    private float centerX;
    private float centerY;
    private float dimensionRect;
    private float progressLineThickness;
    private int meas;

    /**
     * While null, no text is drawn.
     */
    private String text = null;
    Paint fontPaint;

    public RoundProgress(Context context) {
        super(context);
        init();
    }

    public RoundProgress(Context ctx, AttributeSet attrs) {

        super(ctx, attrs);
        init();
    }

    void init() {
        this.fontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Log.d(TAG,"textSize" + textSize);
        fontPaint.setStyle(Paint.Style.STROKE);
        fontPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD_ITALIC));
        fontPaint.setColor(this.getResources().getColor(android.R.color.white));
        // textSize is still 0 here; a real size comes only from setTextSize.
        fontPaint.setTextSize(textSize);

        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.STROKE);

        if(text!=null) invalidateTextPosition();

    }

    float textSize;

    /**
     * Does not re-measure the text, so call it before setText; otherwise centering uses the old
     * bounds until the next setText.
     */
    public void setTextSize(float resize){
        textSize = resize;
        fontPaint.setTextSize(resize);
    }

    public void setProgressPercentage(int percentage){
        // 3.6 degrees per percent; 25 gives a 90 degree arc and the label "25%".
        angle = 3.6f*percentage;
        setText(String.valueOf(percentage) + "%");
    }

    boolean rotate= true;
    public void setRotate(boolean rotate) {
        this.rotate = rotate;
    }

    /**
     * text must be non-null, because invalidateTextPosition calls text.length().
     */
    public void setText(String text){
        this.text = text;
        invalidateTextPosition();
    }

    private void invalidateTextPosition() {
        Rect bounds = new Rect();
        // Height comes from the glyph bounds and width from the advance; onDraw uses both to
        // center the label.
        fontPaint.getTextBounds(text, 0, text.length(), bounds);
        textHeight = bounds.height();
        textWidth = fontPaint.measureText(text);

        invalidate();
    }

    float textHeight,textWidth;

    final String TAG = RoundProgress.class.getSimpleName();
    @Override
    protected void onDraw(Canvas canvas) {



        Log.d(TAG,"onDraw");
        Drawable drawable = getDrawable();

        // Nothing is drawn, and rectFarc stays unset, without an image drawable or a non-zero
        // size.
        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }



        this.centerX = getWidth()/2;
        this.centerY = getHeight()/3;
        // Radius is the smaller side over 22 on tablets and over 12 otherwise; a 600x900 phone
        // view gets 50, and a stroke of 50/6 ≈ 8.33.
        if(Util.isTablet(getContext()))
        this.dimensionRect = Math.min(getWidth(), getHeight())/22;
        else this.dimensionRect = Math.min(getWidth(), getHeight())/12;

        this.progressLineThickness = dimensionRect/6;

        //вычисляем центральную позицию
        //вычисляем основываясь на минимальном размере(ширина, высота) нашего view

        paint.setStrokeWidth(progressLineThickness);
        paint.setColor(this.getResources().getColor(android.R.color.holo_orange_light));
        // Also read by the getters below, which fail with a null rectFarc before the first full
        // draw.
        rectFarc = new RectF(centerX - dimensionRect, centerY - dimensionRect, centerX
                + dimensionRect, centerY + dimensionRect);
        //рисуем фон
        canvas.drawArc(rectFarc, 0, 360, false, paint);

//create a rectangle that's centered within the drawArc  rectangle
        RectF inRect = new RectF(centerX - dimensionRect + progressLineThickness/2, centerY - dimensionRect + progressLineThickness/2,
                centerX + dimensionRect-progressLineThickness/2,
                centerY + dimensionRect - progressLineThickness/2);
        // The bitmap is decoded again on every draw.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.progressbar);

        canvas.drawBitmap(bitmap,null,inRect,paint);

        //рисуем progress
        paint.setColor(getResources().getColor(android.R.color.white));

        // Sweeps clockwise from 3 o'clock over angle degrees.
        canvas.drawArc(rectFarc, 0, angle, false, paint);

        if(rotate) {
            // 6 degrees per frame up to 360, then back to 0.
            angle = (angle < 360) ? angle + 6 : 0;
            updateSweepAngle();
        }

        // The baseline is shifted down by half the text height so the label sits roughly centered
        // on the circle.
        if(text!=null)canvas.drawText(text, centerX - textWidth / 2, centerY + textHeight / 2, this.fontPaint);



    }

    RectF rectFarc;
    public float getVisibleHeight(){
        return rectFarc.height();
    }

    public RectF getRectFarc(){
        return rectFarc;
    }

    public float getVisibleWidth(){
        return rectFarc.width();
    }

    public float getProgressLineThickness() {
        return progressLineThickness;
    }



    /**
     * Waits 10 ms on the calling thread, then invalidates; together with onDraw this produces
     * continuous frames while rotate is true.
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
