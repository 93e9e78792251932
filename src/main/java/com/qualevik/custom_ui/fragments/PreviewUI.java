package com.qualevik.custom_ui.fragments;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.qualevik.custom_ui.R;
import com.qualevik.sdk.face.CameraView;

/**
 * Layout the overlay images used for preview
 */
class PreviewUI {
	/**
	 * The views are created only by layout(). Each indicator field stays null if its drawable is
	 * not found in the app package.
	 */
	private Activity activity;
	private ImageView overlay;
	private ImageView faceOkOval;
	private ImageView faceNotOkOval;
	private ImageView faceMissingOval;
	private boolean overlayEnabled;

	PreviewUI(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Show or hide the overlay image
	 *
	 * @param show Toggle the overlay image on or off
	 */
	void enableOverlay(boolean show) {
		// Without an overlay the call is ignored and overlayEnabled keeps its previous value.
		if (overlay != null) {
			overlayEnabled = show;
			overlay.setVisibility(overlayEnabled ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Hide the quality indicators
	 */
	void hideQualityIndicator() {
		if (faceOkOval != null) {
			faceOkOval.setVisibility(View.GONE);
		}
		if (faceNotOkOval != null) {
			faceNotOkOval.setVisibility(View.GONE);
		}
		if (faceMissingOval != null) {
			faceMissingOval.setVisibility(View.GONE);
		}
	}

	/**
	 * Get the current overlay visibility
	 *
	 * @return If the overlay image is visible
	 */
	public boolean isOverlayEnabled() {
		return overlayEnabled;
	}

	/**
	 * Create preview view with image overlay
	 *
	 * @return The camera view for displaying the camera image
	 */
	CameraView layout() {
		ViewGroup layout = activity.findViewById(R.id.preview);
		// Returns null when the activity has no R.id.preview container.
		if (layout != null) {
			CameraView cameraView = new CameraView(activity);

			// position to middle
			FrameLayout subLayout = new FrameLayout(activity);
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			layoutParams.gravity = Gravity.CENTER;
			// a bit of margin from the display edges
			layoutParams.setMargins(5, 5, 5, 5);
			subLayout.setLayoutParams(layoutParams);
			subLayout.addView(cameraView);

			// add preview overlay
			int id = activity.getResources().getIdentifier(activity.getPackageName() + ":drawable/blue_preview_overlay", null, null);
			if (id > 0) {
				overlay = new ImageView(activity);
				FrameLayout.LayoutParams balloonParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				balloonParams.gravity = Gravity.CENTER;
				overlay.setLayoutParams(balloonParams);
				overlay.setBackgroundResource(id);
				subLayout.addView(overlay);
			}

			FrameLayout.LayoutParams ovalParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			ovalParams.gravity = Gravity.CENTER;

			// The not-ok oval starts visible, while the ok and missing ovals start hidden.
			id = activity.getResources().getIdentifier(activity.getPackageName() + ":drawable/face_not_ok_oval", null, null);
			if (id > 0) {
				faceNotOkOval = new ImageView(activity);
				faceNotOkOval.setLayoutParams(ovalParams);
				faceNotOkOval.setBackgroundResource(id);
				subLayout.addView(faceNotOkOval);
			}

			id = activity.getResources().getIdentifier(activity.getPackageName() + ":drawable/face_ok_oval", null, null);
			if (id > 0) {
				faceOkOval = new ImageView(activity);
				faceOkOval.setLayoutParams(ovalParams);
				faceOkOval.setBackgroundResource(id);
				faceOkOval.setVisibility(View.GONE);
				subLayout.addView(faceOkOval);
			}

			id = activity.getResources().getIdentifier(activity.getPackageName() + ":drawable/face_missing_oval", null, null);
			if (id > 0) {
				faceMissingOval = new ImageView(activity);
				faceMissingOval.setLayoutParams(ovalParams);
				faceMissingOval.setBackgroundResource(id);
				faceMissingOval.setVisibility(View.GONE);
				subLayout.addView(faceMissingOval);
			}

			layout.addView(subLayout);

			// Display the camera view
			layout.setVisibility(View.VISIBLE);
			// Set even when no overlay drawable was found.
			overlayEnabled = true;

			return cameraView;
		}
		return null;
	}

	/**
	 * The face missing indicator is shown when no face is detected
	 */
	void showFaceMissingIndicator() {
		// Only faceOkOval is null-checked, so the other two ovals must exist whenever it does.
		if (faceOkOval != null) {
			faceOkOval.setVisibility(View.GONE);
			faceNotOkOval.setVisibility(View.GONE);
			faceMissingOval.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The face not ok indicator is shown when the quality is not OK
	 */
	void showFaceNotOkIndicator() {
		if (faceOkOval != null) {
			faceOkOval.setVisibility(View.GONE);
			faceNotOkOval.setVisibility(View.VISIBLE);
			faceMissingOval.setVisibility(View.GONE);
		}
	}

	/**
	 * The face ok indicator is shown when the quality is OK
	 */
	void showFaceOkIndicator() {
		if (faceOkOval != null) {
			faceOkOval.setVisibility(View.VISIBLE);
			faceNotOkOval.setVisibility(View.GONE);
			faceMissingOval.setVisibility(View.GONE);
		}
	}
}
