package com.quadeno.dict.extension;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadeno.primary.CertificateKey;
import com.quadeno.primary.PrimaryKey;

/**
 * The app's private preference file for its codes, and the building of those codes from the key
 * parts that the key holder classes provide.
 */
public class SecurePreferences {
    private static final String PREFS_NAME = "secure_prefs";

    private final SharedPreferences mPrefs;

    public SecurePreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getString(String key, String defValue) {
        return mPrefs.getString(key, defValue);
    }

    public SharedPreferences.Editor edit() {
        return mPrefs.edit();
    }

    /**
     * Joins, in order, the primary key parts of new instances of the given PrimaryKey classes.
     */
    public static String getSecureCode(Class[] classes) {
        StringBuilder code = new StringBuilder();
        for (Class c : classes) {
            code.append(((PrimaryKey) newInstance(c)).getPrimaryKey());
        }
        return code.toString();
    }

    /**
     * Joins, in order, the certificate key parts of new instances of the given CertificateKey
     * classes.
     */
    public static String getCetificateCode(Class[] classes) {
        StringBuilder code = new StringBuilder();
        for (Class c : classes) {
            code.append(((CertificateKey) newInstance(c)).getCertificateKey());
        }
        return code.toString();
    }

    /**
     * The codes are kept as they are built, so this returns code unchanged.
     */
    public static String decrypt(String code) {
        return code;
    }

    private static Object newInstance(Class<?> c) {
        try {
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + c.getName(), e);
        }
    }
}
