package com.quadeno.dict.core;

import com.quadeno.primary.CertificateKey;

/**
 * Provides a part of the client's certificate key.
 */
public class VietComparator implements CertificateKey {
    private static final String CERTIFICATE_KEY = "YOUR_CERTIFICATE_KEY";

    @Override
    public String getCertificateKey() {
        return CERTIFICATE_KEY;
    }
}
