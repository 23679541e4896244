/*
 * Registers broadcast receivers with an explicit export flag on API 26 and later, and with the
 * older two-argument call below that. registerReceiver marks the receiver not exported, while
 * registerExportedReceiver marks it exported.
 */
package com.quadeno.dict.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

public class CompatUtils {
	public static void registerReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter,  Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

	public static void registerExportedReceiver(final Context context, final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }
}
