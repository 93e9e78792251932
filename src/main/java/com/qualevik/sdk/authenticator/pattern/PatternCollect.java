/*
 * Touch events feed select, which grows a list of 0-based dot indexes and fills in dots skipped on
 * a straight line. On release, finishPattern turns the list into a 1-based string and picks a
 * Status from the mode, verifier, firstPattern and PatternParameters limits. It then clears the
 * list and reports to the listener. firstPattern is the only state kept between strokes, and reset
 * drops it; onDraw paints from the same list and the last touch point.
 */
package com.qualevik.sdk.authenticator.pattern;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern-lock widget. The user joins dots with one stroke; the dots are numbered 1-9 in
 * reading order and a pattern is the string of its dot numbers ("1478"). In ENROLL mode the pattern
 * is checked (size, weak), then asked for again to confirm; in AUTHENTICATE mode the verifier
 * decides. Each outcome reaches the listener as a PatternCollectResult.
 */
public class PatternCollect extends View {

    public enum Mode {
        AUTHENTICATE,
        ENROLL
    }

    public enum Status {
        CONFIRM_ENROLMENT,
        ENROLLED,
        VERIFIED,
        NOT_VERIFIED,
        INVALID_CONFIRMATION_ENROLLMENT,
        INVALID_ENROLMENT_MIN_SIZE,
        INVALID_ENROLMENT_MAX_SIZE,
        INVALID_ENROLMENT_WEAK_PATTERN,
        ERROR
    }

    public static class PatternCollectResult {
        private final Mode mode;
        private final Status status;
        private final String pattern;

        public PatternCollectResult(Mode mode, Status status, String pattern) {
            this.mode = mode;
            this.status = status;
            this.pattern = pattern;
        }

        public Mode getMode() {
            return mode;
        }

        public Status getStatus() {
            return status;
        }

        /**
         * The pattern entered (ENROLLED: the confirmed one).
         */
        public String getPattern() {
            return pattern;
        }
    }

    public interface PatternCollectListener {
        void onPatternCollectResult(PatternCollectResult result);
    }

    public interface PatternVerifier {
        boolean verify(String pattern);
    }

    private final PatternParameters parameters;
    private final Mode mode;
    private final PatternCollectListener listener;
    private PatternVerifier verifier;
    /**
     * Dot indexes 0-8 in the order they were joined, each at most once.
     */
    private final List<Integer> selected = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * In ENROLL mode the pattern awaiting confirmation; null when the next stroke is a first
     * entry.
     */
    private String firstPattern;
    /**
     * A value of -1 means no finger is down, so onDraw draws no trailing line.
     */
    private float touchX = -1;
    private float touchY = -1;

    public PatternCollect(Context context, PatternParameters parameters, Mode mode, PatternCollectListener listener) {
        super(context);
        this.parameters = parameters;
        this.mode = mode;
        this.listener = listener;
    }

    public void setVerifier(PatternVerifier verifier) {
        this.verifier = verifier;
    }

    public Mode getMode() {
        return mode;
    }

    /**
     * Clears the drawn pattern (and an unconfirmed first enrolment pattern).
     */
    public void reset() {
        selected.clear();
        firstPattern = null;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int size = Math.min(width, height);
        // The view is square, its smaller side on both axes, so the grid cells are square.
        setMeasuredDimension(size, size);
    }

    private float cell() {
        // Cell side is a third of the smaller side, e.g. a 300x450 view gives 100.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    private float centerX(int dot) {
        // Column is index mod 3 and row is index div 3: dot 5 sits in column 2, row 1, centred at
        // (250, 150) with cells of 100.
        return (dot % 3 + 0.5f) * cell();
    }

    private float centerY(int dot) {
        return (dot / 3 + 0.5f) * cell();
    }

    private int dotAt(float x, float y) {
        float half = cell() / 2f;
        for (int dot = 0; dot < 9; dot++) {
            float dx = x - centerX(dot);
            float dy = y - centerY(dot);
            // The hit radius is the outer dot ratio times half a cell, but never below a quarter
            // of a cell. The first dot in index order whose circle holds the point wins.
            float radius = half * Math.max(parameters.getDotOuterRadiusRatio(), 0.5f);
            if (dx * dx + dy * dy <= radius * radius) {
                return dot;
            }
        }
        return -1;
    }

    private void select(int dot) {
        // A negative index means the touch hit no dot, and a dot already in the pattern is never
        // joined again.
        if (dot < 0 || selected.contains(dot)) {
            return;
        }
        if (!selected.isEmpty()) {
            int last = selected.get(selected.size() - 1);
            // A dot passed over on a straight line between two dots is joined too.
            if ((last % 3 + dot % 3) % 2 == 0 && (last / 3 + dot / 3) % 2 == 0) {
                // Both sums are even, so the midpoint is a whole dot: from 0 to 8 it is row 1,
                // column 1, dot 4; from 0 to 2 it is dot 1; from 0 to 5 the row sum is odd and
                // nothing is added.
                int middle = ((last / 3 + dot / 3) / 2) * 3 + (last % 3 + dot % 3) / 2;
                if (!selected.contains(middle)) {
                    selected.add(middle);
                }
            }
        }
        selected.add(dot);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new stroke always starts from an empty pattern, even when the finger lands
                // between dots.
                selected.clear();
                select(dotAt(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched into this move event are checked too, so a fast swipe does not
                // skip dots.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    select(dotAt(event.getHistoricalX(i), event.getHistoricalY(i)));
                }
                select(dotAt(event.getX(), event.getY()));
                break;
            case MotionEvent.ACTION_UP:
                // The release point is checked before the pattern is scored, and touchX is reset
                // so no trailing line is drawn.
                select(dotAt(event.getX(), event.getY()));
                touchX = -1;
                finishPattern();
                invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops the stroke without reporting any result.
                selected.clear();
                touchX = -1;
                invalidate();
                return true;
            default:
                return false;
        }
        // Down and move keep the finger position for the trailing line in onDraw.
        touchX = event.getX();
        touchY = event.getY();
        invalidate();
        return true;
    }

    private String patternString() {
        StringBuilder pattern = new StringBuilder();
        for (int dot : selected) {
            // Indexes 0-8 are written as 1-9, e.g. [0, 3, 6, 7] gives "1478".
            pattern.append(dot + 1);
        }
        return pattern.toString();
    }

    /**
     * Weak: the dots are a run of consecutive numbers, up or down ("1234", "9876").
     */
    static boolean isWeak(String pattern) {
        // The first two characters set the direction. "9876" keeps step -1 throughout and is weak;
        // "3214" breaks at the last pair and is not. Only digits are compared, so "3456" counts as
        // weak.
        int step = pattern.charAt(1) - pattern.charAt(0);
        if (step != 1 && step != -1) {
            return false;
        }
        for (int i = 2; i < pattern.length(); i++) {
            if (pattern.charAt(i) - pattern.charAt(i - 1) != step) {
                return false;
            }
        }
        return true;
    }

    private void finishPattern() {
        String pattern = patternString();
        // A stroke that joined no dot reports nothing and keeps any firstPattern.
        if (pattern.isEmpty()) {
            return;
        }
        Status status;
        if (mode == Mode.AUTHENTICATE) {
            // Without a verifier, AUTHENTICATE reports ERROR.
            status = verifier == null ? Status.ERROR : verifier.verify(pattern) ? Status.VERIFIED : Status.NOT_VERIFIED;
        } else if (firstPattern != null) {
            // The confirming stroke skips the size and weakness checks. firstPattern is cleared
            // either way, so after a mismatch the next stroke is a new first entry.
            status = firstPattern.equals(pattern) ? Status.ENROLLED : Status.INVALID_CONFIRMATION_ENROLLMENT;
            firstPattern = null;
        } else if (pattern.length() < parameters.getMinimumSize()) {
            status = Status.INVALID_ENROLMENT_MIN_SIZE;
        } else if (pattern.length() > parameters.getMaximumSize()) {
            status = Status.INVALID_ENROLMENT_MAX_SIZE;
        } else if (isWeak(pattern)) {
            status = Status.INVALID_ENROLMENT_WEAK_PATTERN;
        } else {
            // Only a first pattern that passes every check is kept for confirmation.
            firstPattern = pattern;
            status = Status.CONFIRM_ENROLMENT;
        }
        // The list is cleared before the listener runs, so the grid is empty for the next stroke.
        selected.clear();
        if (listener != null) {
            listener.onPatternCollectResult(new PatternCollectResult(mode, status, pattern));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float half = cell() / 2f;
        paint.setStyle(Paint.Style.STROKE);
        // The line width is a tenth of half a cell.
        paint.setStrokeWidth(half * 0.1f);
        paint.setColor(parameters.getPositiveLinePaintColor());
        for (int i = 1; i < selected.size(); i++) {
            canvas.drawLine(centerX(selected.get(i - 1)), centerY(selected.get(i - 1)), centerX(selected.get(i)), centerY(selected.get(i)), paint);
        }
        // The trailing line runs from the last dot to the finger, only while touchX is set.
        if (!selected.isEmpty() && touchX >= 0) {
            int last = selected.get(selected.size() - 1);
            canvas.drawLine(centerX(last), centerY(last), touchX, touchY, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (int dot = 0; dot < 9; dot++) {
            boolean on = selected.contains(dot);
            // Joined dots use the positive colours and the selected radius ratios; all other dots
            // use the plain ones.
            paint.setColor(on ? parameters.getPositiveOuterTouchPointPaintColor() : parameters.getOuterTouchPointPaintColor());
            canvas.drawCircle(centerX(dot), centerY(dot), half * (on ? parameters.getSelectedDotOuterRadiusRatio() : parameters.getDotOuterRadiusRatio()), paint);
            paint.setColor(on ? parameters.getPositiveTouchPointPaintColor() : parameters.getTouchPointPaintColor());
            canvas.drawCircle(centerX(dot), centerY(dot), half * (on ? parameters.getSelectedDotInnerRadiusRatio() : parameters.getDotInnerRadiusRatio()), paint);
        }
    }
}
