package com.zenrelia.atronhms.Class;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Palette of colours: hue runs from left to right, and from top to bottom the colour goes from
 * white through the full hue to black. A touch picks the colour under the finger.
 */
public class ColorPicker extends View {

    /**
     * Red appears at both ends, so the hue wraps: seven stops spread evenly across the width.
     */
    private static final int[] HUES = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.RED};

    private final Paint huePaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;
    /**
     * A value of -1 means no point has been touched, so no marker is drawn.
     */
    private float touchX = -1, touchY = -1;

    public ColorPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        // Any marker is cleared because no position is worked out for the given colour.
        touchX = touchY = -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        huePaint.setShader(new LinearGradient(0, 0, w, 0, HUES, null, Shader.TileMode.CLAMP));
        // The shading goes white at the top, clear in the middle and black at the bottom, over the
        // hue gradient.
        shadePaint.setShader(new LinearGradient(0, 0, 0, h, new int[]{Color.WHITE, Color.TRANSPARENT, Color.BLACK},
                null, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, getWidth(), getHeight(), huePaint);
        canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
        if (touchX >= 0) {
            // The marker uses the inverse colour to stay visible. Picked red (255, 0, 0) gives a
            // cyan marker.
            markerPaint.setColor(Color.rgb(255 - Color.red(color), 255 - Color.green(color), 255 - Color.blue(color)));
            canvas.drawCircle(touchX, touchY, 16, markerPaint);
        }
    }

    /**
     * The colour is picked before the touch reaches the view's touch listener, so the listener
     * reads the colour under the finger.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) && getWidth() > 0 && getHeight() > 0) {
            // Clamping means a drag past an edge still picks the edge colour.
            touchX = Math.max(0, Math.min(event.getX(), getWidth()));
            touchY = Math.max(0, Math.min(event.getY(), getHeight()));
            float y = touchY / getHeight();
            // The remainder folds the right edge (360) back to 0, which is red. Half the width
            // gives 180, cyan.
            float hue = 360f * touchX / getWidth() % 360f;
            // At y 0.25, saturation is 0.5 and value 1. At y 0.75, saturation is 1 and value 0.5.
            color = Color.HSVToColor(new float[]{hue, Math.min(1f, 2 * y), Math.min(1f, 2 - 2 * y)});
            invalidate();
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, so the MOVE events after a DOWN keep arriving.
        return true;
    }
}
