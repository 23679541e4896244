package com.quadeno.primary;

/**
 * A class holding a part of the client's certificate key.
 */
public interface CertificateKey {
    String getCertificateKey();
}
