package com.quadeno.primary;

/**
 * A class holding a part of the client's primary key.
 */
public interface PrimaryKey {
    String getPrimaryKey();
}
