package com.quadeno.dict.core;

import com.quadeno.primary.CertificateKey;
import com.quadeno.primary.PrimaryKey;

/**
 * Provides a part of the client's primary key and one of its certificate key.
 */
public class WordTreat implements PrimaryKey, CertificateKey {
    private static final String PRIMARY_KEY = "YOUR_PRIMARY_KEY";
    private static final String CERTIFICATE_KEY = "YOUR_CERTIFICATE_KEY";

    @Override
    public String getPrimaryKey() {
        return PRIMARY_KEY;
    }

    @Override
    public String getCertificateKey() {
        return CERTIFICATE_KEY;
    }
}
