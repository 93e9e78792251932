/*
 * Sets fixed dot radius ratios and touch and line colours on a PatternParameters object supplied
 * by the caller. Selected dots use a larger ratio (0.4) than unselected dots (0.3).
 */
package com.qualevik.custom_ui.fragments;

import android.graphics.Color;

import com.qualevik.sdk.authenticator.pattern.PatternParameters;

public class PatternCustomizer {

	public static void customizePattern(PatternParameters parameters) {

		parameters.setDotInnerRadiusRatio(0.3f);
		parameters.setDotOuterRadiusRatio(0.3f);

		parameters.setTouchPointPaintColor(Color.BLACK);
		parameters.setOuterTouchPointPaintColor(Color.BLACK);
		parameters.setSelectedDotInnerRadiusRatio(0.4f);
		parameters.setSelectedDotOuterRadiusRatio(0.4f);

		parameters.setPositiveLinePaintColor(Color.rgb(255, 237, 0));
		parameters.setPositiveTouchPointPaintColor(Color.rgb(255, 237, 0));
		parameters.setPositiveOuterTouchPointPaintColor(0x400000FF);
	}
}
