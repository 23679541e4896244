package com.quadeno.standout;

/**
 * Utils
 */
public class Utils
{
    /**
     * Check if bitmask is set.
     *
     * @param bitmask bitmask.
     * @param mask    mask.
     * @return true if bitmask is set, otherwise false.
     */
    public static boolean isSet(int bitmask, int mask)
    {
        // True only when every bit of mask is set, so a zero mask always gives true. For example,
        // isSet(6, 2) is true, but isSet(6, 3) is false.
        return (bitmask & mask) == mask;
    }
}
