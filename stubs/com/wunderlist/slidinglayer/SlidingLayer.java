/*
 * Stand-in for the unserved SlidingLayer library: a FrameLayout that holds the remote's device
 * list. It starts closed (hidden) and opens or closes by showing or hiding itself; no slide
 * animation is drawn.
 */
package com.wunderlist.slidinglayer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SlidingLayer extends FrameLayout {

    private boolean opened;

    public SlidingLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(INVISIBLE);
    }

    public boolean isOpened() {
        return opened;
    }

    public boolean isClosed() {
        return !opened;
    }

    /**
     * smoothAnimation is ignored; the library animates the slide.
     */
    public void openLayer(boolean smoothAnimation) {
        opened = true;
        setVisibility(VISIBLE);
    }

    public void closeLayer(boolean smoothAnimation) {
        opened = false;
        setVisibility(INVISIBLE);
    }
}
