package com.quadeno.dict.sliding;

import com.quadeno.primary.PrimaryKey;

/**
 * Provides a part of the client's primary key.
 */
public class BaseActivity implements PrimaryKey {
    private static final String PRIMARY_KEY = "YOUR_PRIMARY_KEY";

    @Override
    public String getPrimaryKey() {
        return PRIMARY_KEY;
    }
}
