/*
 * Supplies a certificate key through the CertificateKey interface by returning one fixed string
 * constant held in the class.
 */
package com.quadeno.dict.core;

import com.quadeno.primary.CertificateKey;

/**
 * Provides the client's certificate key.
 */
public class ShortContent implements CertificateKey {
    private static final String CERTIFICAYE_KEY = "YOUR_CERTIFICATE_KEY";

    @Override
    public String getCertificateKey() {
        return CERTIFICAYE_KEY;
    }

}
