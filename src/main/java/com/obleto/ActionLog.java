/*
 * A StatLog subtype that LogDb keeps in its own action table.
 */
package com.obleto;

import android.content.Context;

class ActionLog extends StatLog {
    ActionLog() {}

    ActionLog(Context context, String action) {
        super(context, action);
    }
}
