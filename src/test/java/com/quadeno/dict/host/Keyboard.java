package com.quadeno.dict.host;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.graphics.Rect;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The soft keyboard's room, as on a phone: while the app has the keyboard shown, a window's visible
 * display frame is a keyboard's height (two fifths of the display) shorter. Robolectric's views take
 * that frame, and nothing else, from the display's rect size (robolectric.properties names this shadow).
 */
@Implements(Display.class)
public class Keyboard extends ShadowDisplay {
    @RealObject private Display display;

    @Implementation
    protected void getRectSize(Rect outSize) {
        reflector(DisplayReflector.class, display).getRectSize(outSize);
        InputMethodManager input = (InputMethodManager) RuntimeEnvironment.getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (shadowOf(input).isSoftInputVisible()) {
            outSize.bottom -= outSize.height() * 2 / 5;
        }
    }

    @ForType(Display.class)
    interface DisplayReflector {
        @Direct
        void getRectSize(Rect outSize);
    }
}
