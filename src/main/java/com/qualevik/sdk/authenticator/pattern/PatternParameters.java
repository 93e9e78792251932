/*
 * Holds the mutable look and rule settings that a pattern view reads: four radius ratios, five
 * colour ints and two dot-count bounds, each behind a plain getter and setter. Values are stored
 * as given, with no checks, and a reader sees whatever was set last.
 */
package com.qualevik.sdk.authenticator.pattern;

import android.graphics.Color;

/**
 * How a PatternCollect looks (dot sizes as ratios of a cell's half width, colours) and the
 * pattern rules (minimum and maximum number of dots). Changes show on the next drawing.
 */
public class PatternParameters {
    /**
     * As ratios of a cell's half width: for a cell 200 px wide (half width 100), an idle dot draws
     * with a 10 px inner and a 25 px outer radius.
     */
    private float dotInnerRadiusRatio = 0.1f;
    private float dotOuterRadiusRatio = 0.25f;
    /**
     * Selected dots are larger than idle ones: in the same 200 px cell they draw at 15 px and 30
     * px.
     */
    private float selectedDotInnerRadiusRatio = 0.15f;
    private float selectedDotOuterRadiusRatio = 0.3f;
    private int touchPointPaintColor = Color.DKGRAY;
    /**
     * An Android ARGB int: black with alpha 0x40, about a quarter opaque, so the outer ring stays
     * faint.
     */
    private int outerTouchPointPaintColor = 0x40000000;
    private int positiveLinePaintColor = Color.rgb(21, 101, 192);
    private int positiveTouchPointPaintColor = Color.rgb(21, 101, 192);
    /**
     * The same red 0x15, green 0x65 and blue 0xC0 (21, 101, 192) as the two positive colours
     * above, at alpha 0x40.
     */
    private int positiveOuterTouchPointPaintColor = 0x401565C0;
    private int minimumSize = 4;
    private int maximumSize = 9;

    public float getDotInnerRadiusRatio() {
        return dotInnerRadiusRatio;
    }

    public void setDotInnerRadiusRatio(float dotInnerRadiusRatio) {
        this.dotInnerRadiusRatio = dotInnerRadiusRatio;
    }

    public float getDotOuterRadiusRatio() {
        return dotOuterRadiusRatio;
    }

    public void setDotOuterRadiusRatio(float dotOuterRadiusRatio) {
        this.dotOuterRadiusRatio = dotOuterRadiusRatio;
    }

    public float getSelectedDotInnerRadiusRatio() {
        return selectedDotInnerRadiusRatio;
    }

    public void setSelectedDotInnerRadiusRatio(float selectedDotInnerRadiusRatio) {
        this.selectedDotInnerRadiusRatio = selectedDotInnerRadiusRatio;
    }

    public float getSelectedDotOuterRadiusRatio() {
        return selectedDotOuterRadiusRatio;
    }

    public void setSelectedDotOuterRadiusRatio(float selectedDotOuterRadiusRatio) {
        this.selectedDotOuterRadiusRatio = selectedDotOuterRadiusRatio;
    }

    public int getTouchPointPaintColor() {
        return touchPointPaintColor;
    }

    public void setTouchPointPaintColor(int touchPointPaintColor) {
        this.touchPointPaintColor = touchPointPaintColor;
    }

    public int getOuterTouchPointPaintColor() {
        return outerTouchPointPaintColor;
    }

    public void setOuterTouchPointPaintColor(int outerTouchPointPaintColor) {
        this.outerTouchPointPaintColor = outerTouchPointPaintColor;
    }

    public int getPositiveLinePaintColor() {
        return positiveLinePaintColor;
    }

    public void setPositiveLinePaintColor(int positiveLinePaintColor) {
        this.positiveLinePaintColor = positiveLinePaintColor;
    }

    public int getPositiveTouchPointPaintColor() {
        return positiveTouchPointPaintColor;
    }

    public void setPositiveTouchPointPaintColor(int positiveTouchPointPaintColor) {
        this.positiveTouchPointPaintColor = positiveTouchPointPaintColor;
    }

    public int getPositiveOuterTouchPointPaintColor() {
        return positiveOuterTouchPointPaintColor;
    }

    public void setPositiveOuterTouchPointPaintColor(int positiveOuterTouchPointPaintColor) {
        this.positiveOuterTouchPointPaintColor = positiveOuterTouchPointPaintColor;
    }

    public int getMinimumSize() {
        return minimumSize;
    }

    /**
     * Stored with no range check and no comparison against maximumSize.
     */
    public void setMinimumSize(int minimumSize) {
        this.minimumSize = minimumSize;
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    /**
     * Stored with no range check and no comparison against minimumSize.
     */
    public void setMaximumSize(int maximumSize) {
        this.maximumSize = maximumSize;
    }
}
