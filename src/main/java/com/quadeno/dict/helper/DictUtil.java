package com.quadeno.dict.helper;

import com.quadeno.primary.CertificateKey;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads server answers; also holds a part of the client's certificate key.
 */
public class DictUtil implements CertificateKey {
    private static final String CERTIFICATE_KEY = "YOUR_CERTIFICATE_KEY";

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String getStringFromInputStream(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    @Override
    public String getCertificateKey() {
        return CERTIFICATE_KEY;
    }
}
