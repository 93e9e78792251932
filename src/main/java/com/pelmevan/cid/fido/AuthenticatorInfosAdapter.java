/*
 * Binds authenticator records to list rows showing a shortened name, created and last-used times,
 * status and a tinted icon decoded from Base64. Rows whose status is ACTIVE show a deregister
 * button that opens a Yes/Cancel dialog. Only Yes hands the tapped record to the listener
 * registered through setCustomAuthDeRegListener.
 */
package com.pelmevan.cid.fido;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmevan.cid.fido.model.AuthenticatorInfo;
import com.pelmevan.cid.fido.ui.MyCFAlertDialog;

import java.text.DateFormat;

public class AuthenticatorInfosAdapter extends ArrayAdapter<AuthenticatorInfo> {

	public interface CustomAuthDeRegListener {
		void onAuthDeRegistration(AuthenticatorInfo authenticatorInfo);
	}

	/**
	 * Stays null until setCustomAuthDeRegListener is called; the Yes handler checks for null, so
	 * confirming without a listener only dismisses the dialog.
	 */
	CustomAuthDeRegListener listener = null;

	Context context;

	public AuthenticatorInfosAdapter(Context context, AuthenticatorInfo[] authenticatorInfos) {
		super(context, 0, authenticatorInfos);
		this.context = context;
    }

	/**
	 * The record is final so the Yes handler acts on the row that was tapped, even if its view is
	 * later recycled for another item.
	 */
	protected void confirmAuthenticatorDeReg(String message, final AuthenticatorInfo authenticatorInfo) {
		new MyCFAlertDialog.Builder(context)
			.setDialogStyle(MyCFAlertDialog.CFAlertStyle.ALERT)
			.setTitle("Deregister")
			.setMessage(message)
			.addButton("Yes", -1, -1, MyCFAlertDialog.CFAlertActionStyle.POSITIVE, MyCFAlertDialog.CFAlertActionAlignment.END,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();

							if (listener != null) {
								listener.onAuthDeRegistration(authenticatorInfo);
							}
						}
					})
			.addButton("Cancel", -1, -1, MyCFAlertDialog.CFAlertActionStyle.NEGATIVE, MyCFAlertDialog.CFAlertActionAlignment.END,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
			.show();
	}

	/**
	 * Rows are recycled, so every call resets the tag, texts, button visibility and click listener
	 * instead of relying on what a reused view held before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		final AuthenticatorInfo authenticatorInfo = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_authenticator_info, parent, false);
		}
		// Lookup view for data population
		convertView.setTag(authenticatorInfo);

		ImageView authIcon = convertView.findViewById(R.id.auth_icon);
		TextView authName = convertView.findViewById(R.id.auth_name);
		TextView authLastUsed = convertView.findViewById(R.id.auth_last_used);
		TextView authCreated = convertView.findViewById(R.id.auth_created);
		TextView authStatus = convertView.findViewById(R.id.auth_status);
		ImageButton authDeRegButton = convertView.findViewById(R.id.auth_dereg_button);

		// Both replacements apply everywhere in the name, and the result is shared by the row
		// label and the dialog message.
		final String name = authenticatorInfo.getName().replaceAll("Daon ", "").replaceAll("- Android", "");
		authDeRegButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String message = String.format("Are you sure you want to deregister %s %s?", name, authenticatorInfo.getAaid());
				confirmAuthenticatorDeReg(message, authenticatorInfo);
			}
		});

		authName.setText(name);
		authCreated.setText(DateFormat.getDateTimeInstance().format(authenticatorInfo.getCreated()));
		// A missing last-used time shows the never-used string instead of a formatted date.
		if (authenticatorInfo.getLastUsed() == null) {
			authLastUsed.setText(R.string.never_used);
		}
		else {
			authLastUsed.setText(DateFormat.getDateTimeInstance().format(authenticatorInfo.getLastUsed()));
		}
		authStatus.setText(authenticatorInfo.getStatus());

		// A result of 0 means a case-insensitive match, so "active" also shows the button; any
		// other status uses GONE, so the hidden button takes no space.
		if (authenticatorInfo.getStatus().compareToIgnoreCase("ACTIVE") == 0) {
			authDeRegButton.setVisibility(View.VISIBLE);
		}
		else {
			authDeRegButton.setVisibility(View.GONE);
		}

		// Prepare bitmap options for icon
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;

		// Convert icon to bitmap
		byte[] icon = Base64.decode(authenticatorInfo.getIcon(), Base64.DEFAULT);
		// decodeByteArray returns null for bytes that are not a valid image, leaving the icon
		// blank.
		authIcon.setImageBitmap(BitmapFactory.decodeByteArray(icon, 0, icon.length, options));

		// An opaque tint (alpha 255, RGB 255, 211, 0) colours the whole icon.
		authIcon.setColorFilter(Color.argb(255, 255, 211, 0));

		// Return the completed view to render on screen
		return convertView;
	}

	/**
	 * Replaces any earlier listener; passing null stops confirmations from being reported.
	 */
	public void setCustomAuthDeRegListener(CustomAuthDeRegListener listener) {
		this.listener = listener;
	}
}
