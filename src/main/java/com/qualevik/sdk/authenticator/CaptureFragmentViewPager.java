/*
 * A ViewPager whose user swiping can be turned off at runtime. While swipingEnabled is false, both
 * touch handlers return false, so drags are neither intercepted from child views nor used to turn
 * the page.
 */
package com.qualevik.sdk.authenticator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import android.support.v4.view.ViewPager;

/**
 * A capture pager that can disable user swipes.
 */
public class CaptureFragmentViewPager extends ViewPager {

    /**
     * Starts true, so the pager acts like a plain ViewPager until setSwipingEnabled(false) is
     * called.
     */
    private boolean swipingEnabled = true;

    public CaptureFragmentViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (this.swipingEnabled) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.swipingEnabled) {
            return super.onTouchEvent(event);
        } else {
            return false;
        }
    }

    public void setSwipingEnabled(boolean enabled) {
        this.swipingEnabled = enabled;
    }
}
