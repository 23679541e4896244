package net.sqlcipher;

/**
 * Stand-in for SQLCipher for Android's Cursor (SQLCipher's library carries native code for Android
 * alone). It is the platform's Cursor under SQLCipher's name; PlatformCursor implements it.
 */
public interface Cursor extends android.database.Cursor {
}
