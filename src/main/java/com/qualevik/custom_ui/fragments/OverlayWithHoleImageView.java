/*
 * Draws a filled overlay over the whole view except for a centred circle, and outlines that circle
 * with a thin stroke. The circle's radius is half the shorter side of the canvas minus 100 pixels,
 * and it is recomputed on each draw.
 */
package com.qualevik.custom_ui.fragments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

public class OverlayWithHoleImageView extends ImageView {

	private Paint mPaint;
	private Path mPath = new Path();
	private Paint mStrokePaint;

	public OverlayWithHoleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	private void initPaints() {
		//////////water color-ish
		mPaint = new Paint();
		mPaint.setColor(Color.parseColor("#E62979FF"));

		mStrokePaint = new Paint();
		mStrokePaint.setColor(Color.YELLOW);
		mStrokePaint.setStrokeWidth(2);
		mStrokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPath.reset();

		float radius;
		float widthOffset;
		// Example: on a 1080 by 1920 canvas the radius is 540 - 100 = 440, and the offset is (1920
		// - 1080) / 2 = 420.
		if(canvas.getWidth() < canvas.getHeight()){
			radius = canvas.getWidth() / 2 - 100;
			widthOffset = (canvas.getHeight() - canvas.getWidth())/2;
		}else{
			radius = canvas.getHeight() / 2 - 100;
			widthOffset = (canvas.getWidth() - canvas.getHeight())/2;
		}

		mPaint.setStrokeWidth(widthOffset);
		mPath.addCircle(canvas.getWidth() /2, canvas.getHeight()/2, radius, Path.Direction.CW);
		// The inverse even-odd fill covers everything outside the circle, which leaves the circle
		// as a transparent hole.
		mPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);
		canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, radius, mStrokePaint);
		canvas.drawPath(mPath, mPaint);

	}

	public OverlayWithHoleImageView(Context context) {
		super(context);
		initPaints();
	}
}
