package com.pelmevan.cid.fido;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.qualevik.fido.client.sdk.core.IFidoSdk;
import com.qualevik.fido.client.sdk.model.AuthenticatorReg;

public class AuthenticatorRegAdapter extends ArrayAdapter<AuthenticatorReg> {

	public AuthenticatorRegAdapter(Context context, AuthenticatorReg[] authenticatorRegs) {
		super(context, 0, authenticatorRegs);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		AuthenticatorReg authenticatorReg = getItem(position);
		// Check if an existing view is being reused, otherwise inflate the view
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_authenticator, parent, false);
		}
		// Lookup view for data population
		convertView.setTag(authenticatorReg);

        ImageView icon = convertView.findViewById(R.id.authenticator_icon);
		TextView name = convertView.findViewById(R.id.authenticator_name);
		name.setText(authenticatorReg.getTitle());
		// Lock status is checked first, so a locked authenticator shows red even when it is
		// registered. Unregistered ones show light grey.
		if (CoreApplication.getFidoSdk().getLockStatus(authenticatorReg.getAaid()) == IFidoSdk.LockStatus.Locked) {
			name.setTextColor(Color.RED);
		}
		else if (authenticatorReg.isRegistered()) {
			name.setTextColor(Color.BLACK);
		}
		else {
			name.setTextColor(Color.LTGRAY);
		}

		// Prepare bitmap options for icon
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inMutable = true;

		// Convert icon to bitmap
		String iconData = authenticatorReg.getIcon();
		// Everything up to the first comma is dropped, as with a data URI prefix. With no comma,
		// indexOf gives -1 and substring(0) decodes the whole string.
		int i = iconData.indexOf(',');
		String data = iconData.substring(i + 1);
		byte[] iconBytes = Base64.decode(data, Base64.DEFAULT);
		icon.setImageBitmap(BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length, options));

		// Return the completed view to render on screen
		return convertView;
	}
}
