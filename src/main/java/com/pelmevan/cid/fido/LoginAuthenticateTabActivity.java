package com.pelmevan.cid.fido;

import com.qualevik.fido.client.sdk.model.Authenticator;
import com.qualevik.fido.client.sdk.ui.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A subclass of AuthenticateTabActivity which displays a UI for collecting user FIDO credentials.
 * This subclass should be used to login the user.
 * </p>
 */
public class LoginAuthenticateTabActivity extends AuthenticateTabActivity {

    /**
     * {@inheritDoc}.
     * In addition, this method will trim out any authenticator set which contains an
     * ADOS compatible authenticator.
     */
    @Override
    protected Authenticator[][] trimAuthenticatorSets(final Authenticator[][] authenticatorSets) {

        // A set is kept only if none of its authenticators is ADOS compatible. Order is preserved,
        // and empty input gives an empty array.
        List<Authenticator[]> tempList = new ArrayList<Authenticator[]>();

        for (Authenticator[] authenticators : authenticatorSets) {

            boolean isSetValid = true;

            for (Authenticator authenticator : authenticators) {

                // One ADOS-compatible authenticator is enough to drop the whole set, so the scan
                // stops at the first one.
                if (UIHelper.isAdosCompatible(authenticator)) {
                    isSetValid = false;
                    break;
                }
            }

            if (isSetValid) {
                tempList.add(authenticators);
            }
        }

        return tempList.toArray(new Authenticator[tempList.size()][]);
    }

}
