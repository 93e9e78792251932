package com.pelmevan.cid.fido.ados;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Gives the alternative ADoS root certificate that the user provided: an X.509 certificate (PEM or
 * DER) kept in the app's files directory under {@link #CERTIFICATE_FILE}.
 */
public class CertificateAccessor {

    public static final String CERTIFICATE_FILE = "alt_ados_root_cert.cer";

    /**
     * @return the certificate's DER encoding as Base64, or null when there is no readable certificate
     */
    public String getCertificateBase64String(Context context) {
        File file = new File(context.getFilesDir(), CERTIFICATE_FILE);
        try (InputStream in = new FileInputStream(file)) {
            X509Certificate certificate = (X509Certificate)
                    CertificateFactory.getInstance("X.509").generateCertificate(in);
            return Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e("CertificateAccessor", "No alternative ADoS root certificate: " + e.getMessage());
            return null;
        }
    }
}
