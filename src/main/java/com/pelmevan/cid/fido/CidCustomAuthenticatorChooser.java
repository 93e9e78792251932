package com.pelmevan.cid.fido;

import android.app.Activity;

import com.qualevik.fido.client.sdk.core.IChooseAuthenticatorCallback;
import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.AuthenticatorChooser;

import java.util.ArrayList;
import java.util.List;

/**
 * Renames authenticators before passing the groups on to the SDK's standard chooser. The titles
 * are changed on the given objects themselves.
 */
public class CidCustomAuthenticatorChooser extends AuthenticatorChooser{

    public CidCustomAuthenticatorChooser(Activity activity, int requestCode) {
        super(activity, requestCode);
    }
    @Override
    public void chooseAuthenticator(Authenticator[][] authenticatorsToRegister, IChooseAuthenticatorCallback cb) {
        List<Authenticator[]> filterAuthenticators = new ArrayList<>();
        for (Authenticator[] authenticators: authenticatorsToRegister != null ? authenticatorsToRegister : new Authenticator[0][]) {
            for (int i = 0; i < authenticators.length; i++) {
                // Give known authenticators fixed titles, strip the vendor name from the others
                String tempAuthTitle = authenticators[i].getTitle().replaceAll("Daon","");
                // AAIDs are compared case-insensitively. A match gets a fixed title instead of the
                // stripped one.
                if(authenticators[i].getAaid().compareToIgnoreCase("D409#0102") == 0){
                    authenticators[i].setTitle("Fingerprint");
                }else if(authenticators[i].getAaid().compareToIgnoreCase("D409#0402") == 0){
                    authenticators[i].setTitle("Voice");
                }else{
                    authenticators[i].setTitle(tempAuthTitle);
                }
            }
            filterAuthenticators.add(authenticators);
        }
        // Every group is copied, so this differs from the input only in its array type. An empty
        // or null input (no candidate left) is passed on as it is.
        Authenticator[][] result = filterAuthenticators.size()>0?filterAuthenticators.toArray(new Authenticator[filterAuthenticators.size()][]):authenticatorsToRegister;
        super.chooseAuthenticator(
                result,
                cb
        );
    }
}
