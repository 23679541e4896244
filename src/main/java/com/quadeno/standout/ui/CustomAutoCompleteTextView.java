/*
 * Autocomplete text field that shows a clear icon at its right edge only while it holds text. init
 * sets the icon and attaches a touch listener. Lifting a finger over the icon area empties the
 * field, hides the icon, sets justCleared and logs an action. clrButtonHandler recomputes the icon
 * from the current text, and nothing here watches edits, so it has to be called again after the
 * text changes elsewhere.
 */
package com.quadeno.standout.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.R;
import com.quadeno.dict.core.ActionLogCode;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView
{
    private final Context mContext;
    public boolean justCleared = false;
    /**
     * Field initializers run before the constructor body, so the icon is already loaded when init
     * uses it.
     */
    public Drawable imgCloseButton = this.getResources().getDrawable(R.drawable.delete_search_word);

    public CustomAutoCompleteTextView(Context context)
    {
        super(context);
        mContext = context;
        init();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mContext = context;
        init();
    }

    public CustomAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mContext = context;
        init();
    }

    void init()
    {
        setCompoundDrawablesWithIntrinsicBounds(null, null, imgCloseButton, null);
        clrButtonHandler();
        // Clears the text when the close icon on the right is tapped
        setOnTouchListener((view, event) ->
        {
            // Index 2 is the right-hand drawable; when it is null the icon is hidden and the touch
            // is ignored.
            if (getCompoundDrawables()[2] == null)
            {
                return false;
            }

            if (event.getAction() != MotionEvent.ACTION_UP)
            {
                return false;
            }
            // Hit area example: width 500, right padding 20 and icon width 40 make any x above 440
            // count as a tap on the icon.
            if (event.getX() > getWidth() - getPaddingRight() - imgCloseButton.getIntrinsicWidth())
            {
                setText("");
                clrButtonHandler();
                justCleared = true;
                ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_112102);
            }
            // Returning false lets the view still handle the touch itself, for cursor placement
            // and focus.
            return false;
        });
    }

    public void clrButtonHandler()
    {
        // Empty text removes every compound drawable; otherwise the clear icon is put back at its
        // intrinsic size.
        if (this.getText().toString().equals("") || this.getText().toString().length() == 0)
        {
            this.setCompoundDrawables(null, null, null, null);
        }
        else
        {
            this.setCompoundDrawablesWithIntrinsicBounds(null, null, imgCloseButton, null);
        }
    }
}
