/*
 * Runs a text translation screen: the user types in an edit box, picks a source and target
 * language from two spinners, and the shared Translator writes the result into a text view while a
 * blocking progress dialog is shown. A global-layout listener guesses whether the soft keyboard is
 * open from the visible window height, shows the translate button while typing and the result once
 * the keyboard closes. The last translated text in mLastString and the last spinner indices are
 * shared by the listeners, so the same text is not translated twice and both spinners never hold
 * the same language. Spinner positions are saved to app config and restored on the next start.
 */
package com.quadeno.dict.fragment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.obleto.ActionLogger;
import com.obleto.StatLogger;
import com.rmtheis.yandtran.language.LanguageYandex;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.Translator;
import com.quadeno.dict.util.Util;
import com.quadeno.dict.view.CustomProgressDialog;

public class TranslateFragment extends Fragment implements View.OnClickListener, TextWatcher {

    private static final String TAG = TranslateFragment.class.getSimpleName();

    /**
     * Bundle keys for the input and result text; empty strings are not stored, so a missing key
     * means the field was empty.
     */
    private static final String KEY_INPUT_TEXT  = "inputText";
    private static final String KEY_RESULT_TEXT = "resultText";

    private EditText  mSourceEditText;
    private TextView mResultEditText;
    private ImageView mSwapBtn;
    private TextView mTranslateBtn;
    private ImageView mImageClean;
    /**
     * Approximate screen height in inches; under 3 the language row is hidden while the keyboard
     * is open, to leave room for the input.
     */
    float mHeightScreenInch;

    private Spinner   mSrcSpinner;
    private Spinner   mDestSpinner;
    private Translator   mTranslator;
    private LinearLayout mLanguageLayout;
    private View         mRootView;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    /**
     * Text sent in the most recent translation; cleared whenever a language changes so the current
     * input counts as untranslated again.
     */
    private String mLastString = "";
    private int    mLastSrcIdx = 0;
    /**
     * Last spinner indices, used to ignore repeated selections of the same item and to swap the
     * other spinner when both would match.
     */
    private int    mLastDestIdx = 1;

    public TranslateFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Pixels divided by dots per inch gives inches: for example, 1920 px at 480 dpi gives 4.0.
        float y = displayMetrics.heightPixels / (float) displayMetrics.densityDpi;
        mHeightScreenInch = y;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Restoring mLastString to the saved input makes the layout listener treat the restored
        // text as already translated, so no translation request is sent just because the screen
        // was recreated.
        if (savedInstanceState != null) {
            mLastString = savedInstanceState.getString(KEY_INPUT_TEXT, "");
        }

        View view = inflater
                .inflate(R.layout.fragment_translate, container, false);
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        String input = mSourceEditText.getText().toString();
        if (!TextUtils.isEmpty(input)) {
            outState.putString(KEY_INPUT_TEXT, input);
        }
        String result = mResultEditText.getText().toString();
        if (!TextUtils.isEmpty(result)) {
            outState.putString(KEY_RESULT_TEXT, result);
        }
    }

    @Override
    public void onDestroyView() {
        // The global-layout listener is tied to this view hierarchy, so it is removed here;
        // otherwise it would keep running against views that have been destroyed.
        if (mRootView != null && mLayoutListener != null) {
            mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
        super.onDestroyView();
    }

    private void initViews(View view, Bundle savedInstanceState) {
        mResultEditText = view.findViewById(R.id.txt_result);
        // Tapping the result copies it to the clipboard as plain text and confirms with a short
        // toast.
        mResultEditText.setOnClickListener(v -> {
            ClipboardManager clipboard =
                    (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("text", mResultEditText.getText());
            if (clip != null) {
                clipboard.setPrimaryClip(clip);
            }
            Toast.makeText(getActivity(), R.string.translate_copied, Toast.LENGTH_SHORT).show();
        });
        // The result is restored from the bundle; if the key is absent, getString returns null.
        if (savedInstanceState != null) {
            mResultEditText.setText(savedInstanceState.getString(KEY_RESULT_TEXT));
        }
        mSourceEditText = view.findViewById(R.id.edit_content);
        // The restored input is set before the watcher below is added, so this setText does not
        // run the watcher, which uses mImageClean and mTranslateBtn before they are assigned
        // further down.
        if (savedInstanceState != null) {
            String input = savedInstanceState.getString(KEY_INPUT_TEXT);
            mSourceEditText.setText(input);
        }
        mSourceEditText.setOnClickListener(this);
        mSourceEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty input hides the clear icon and disables and dims the translate button; any
                // text restores both.
                if (TextUtils.isEmpty(mSourceEditText.getText())) {
                    mImageClean.setVisibility(View.INVISIBLE);
                    mTranslateBtn.setEnabled(false);
                    mTranslateBtn.setAlpha(0.5f);
                } else {
                    mImageClean.setVisibility(View.VISIBLE);
                    mTranslateBtn.setEnabled(true);
                    mTranslateBtn.setAlpha(1.0f);
                }
            }
        });
        mLanguageLayout = view.findViewById(R.id.language_layout);
        mRootView = view.findViewById(R.id.rootView);
        // Runs on every layout pass and decides from the visible frame whether the keyboard is
        // covering part of the window.
        mLayoutListener = () -> {
            Rect r = new Rect();
            // r will be populated with the coordinates of your view that area still visible.
            mRootView.getWindowVisibleDisplayFrame(r);

            // Worked example: root 1920 px, visible frame 1100 px, navigation bar 120 px gives a
            // difference of 700, so the keyboard is treated as open.
            final int heightDiff = mRootView.getRootView().getHeight() - (r.bottom - r.top)
                    - Util.getNavigationBarHeight(getActivity());
            if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                mResultEditText.setVisibility(View.GONE);
                mTranslateBtn.setVisibility(View.VISIBLE);
                if (mHeightScreenInch < 3) {
                    mLanguageLayout.setVisibility(View.GONE);
                } else {
                    mLanguageLayout.setVisibility(View.VISIBLE);
                }
            } else if (mResultEditText.getText().length() > 0) {
                if (!mLastString.trim().equals(mSourceEditText.getText().toString())
                        && !TextUtils.isEmpty(mSourceEditText.getText().toString())
                        && mTranslateBtn.getVisibility() != View.VISIBLE) {
                    doTranslate();
                }
                mResultEditText.setVisibility(View.VISIBLE);
                mTranslateBtn.setVisibility(View.GONE);
                mLanguageLayout.setVisibility(View.VISIBLE);
            } else {
                mLanguageLayout.setVisibility(View.VISIBLE);
            }
        };
        mRootView.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        mSwapBtn = view.findViewById(R.id.swap_btn);
        mTranslateBtn = view.findViewById(R.id.btnTranslate);
        mTranslateBtn.setAlpha(0.5f);
        mImageClean = view.findViewById(R.id.imageClean);
        mImageClean.setOnClickListener(this);
        /*Set list language.*/
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                getActivity(),
                R.layout.item_list_navigation, getResources().getStringArray(R.array.country_arrays));
        adapter.setDropDownViewResource(R.layout.item_list_navigation);

        mSrcSpinner = view.findViewById(R.id.spinner_src);
        mDestSpinner = view.findViewById(R.id.spinner_dest);
        mSrcSpinner.setAdapter(adapter);

        /*Set list language for destination.*/
        ArrayAdapter<CharSequence> adapterDest = new ArrayAdapter<CharSequence>(
                getActivity(), R.layout.item_list_navigation_right,
                getResources().getStringArray(R.array.country_arrays));
        adapterDest.setDropDownViewResource(R.layout.item_list_navigation_right);
        mDestSpinner.setAdapter(adapterDest);
        // Defaults are position 0 for the source and 1 for the target, which getLanguage maps to
        // English and Vietnamese.
        mLastSrcIdx = WorkbenchApp.getAppConfig().getIntValue("pref_source_trans", 0);
        mLastDestIdx = WorkbenchApp.getAppConfig().getIntValue("pref_result_trans", 1);
        mSrcSpinner.setSelection(mLastSrcIdx);
        mDestSpinner.setSelection(mLastDestIdx);

        mDestSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Logs and saves every selection, including the one made by setSelection during
                // setup, before checking whether anything changed.
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_107103);
                WorkbenchApp.getAppConfig().saveIntValue("pref_result_trans",
                        pos);
                // Picking the index already recorded does nothing more, so the restore above does
                // not start a translation.
                if (pos == mLastDestIdx) {
                    return;
                }
                // If the new target equals the current source, the source moves to the old target,
                // which keeps the pair distinct; for example, with source 0 and target 1, picking
                // target 0 moves the source to 1.
                if (pos == mSrcSpinner.getSelectedItemPosition()) {
                    mSrcSpinner.setSelection(mLastDestIdx);
                }
                mLastString = "";
                mLastDestIdx = pos;
                if (!TextUtils.isEmpty(mSourceEditText.getText())) {
                    doTranslate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mSrcSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Mirror of the target listener: it saves the position, ignores a repeat, and
                // moves the target to the old source when both would match.
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_107102);
                WorkbenchApp.getAppConfig().saveIntValue(
                        "pref_source_trans", pos);
                if (pos == mLastSrcIdx) {
                    return;
                }
                if (pos == mDestSpinner.getSelectedItemPosition()) {
                    mDestSpinner.setSelection(mLastSrcIdx);
                }
                mLastString = "";
                mLastSrcIdx = pos;
                if (!TextUtils.isEmpty(mSourceEditText.getText())) {
                    doTranslate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSwapBtn.setOnClickListener(this);
        mTranslateBtn.setOnClickListener(this);
        mTranslator = new Translator(getActivity(), new LockViewOnTranslatorWorking(getActivity()));
        mTranslator.setResultTextView(mResultEditText)
                .setTranslateButton(mTranslateBtn);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btnTranslate:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_107105);
                StatLogger.log(getActivity(), ActionLogCode.STAT_102);
                doTranslate();
                break;
            case R.id.swap_btn:
                ActionLogger.log(getActivity(), ActionLogCode.ACTIONLOG_107104);
                // Swaps the two selections and clears mLastString, then translates right away if
                // there is input; the spinner listeners that fire afterwards may request a
                // translation again, which doTranslate ignores while one is running.
                int src = mSrcSpinner.getSelectedItemPosition();
                int dest = mDestSpinner.getSelectedItemPosition();
                mSrcSpinner.setSelection(dest);
                mDestSpinner.setSelection(src);
                mLastString = "";
                if (!TextUtils.isEmpty(mSourceEditText.getText().toString())) {
                    doTranslate();
                }
                break;
            case R.id.imageClean:
                // Clearing the input returns the screen to typing mode and reopens the keyboard.
                mSourceEditText.setText("");
                mImageClean.setVisibility(View.INVISIBLE);
                mResultEditText.setVisibility(View.GONE);
                mTranslateBtn.setVisibility(View.VISIBLE);
                showKeyboard();
        }
    }

    public void showKeyboard() {
        if (mSourceEditText != null) {
            mSourceEditText.requestFocus();
            // The keyboard is shown after a 200 ms delay, once focus has been requested.
            mSourceEditText.postDelayed(() -> {
                Util.showKeyboard(getActivity(), mSourceEditText);
            }, 200);
        }
    }

    /**
     * Only one translation runs at a time; the keyboard is hidden and the text recorded in
     * mLastString before the request is sent with the two selected languages.
     */
    private void doTranslate() {
        if (mTranslator.isTranslating()) {
            return;
        }
        Util.hideKeyboard(getActivity(), mSourceEditText.getWindowToken());
        mLastString = mSourceEditText.getText().toString();
        mTranslator
                .setDestLanguage(getLanguage(mDestSpinner.getSelectedItemPosition()))
                .setSrcLanguage(getLanguage(mSrcSpinner.getSelectedItemPosition()))
                .doTranslate(mSourceEditText.getText().toString());
    }
    
    /**
     * Maps spinner positions 0 to 8 to languages, for example 3 to German; any other position
     * falls back to English.
     */
    private LanguageYandex getLanguage(int position){
        if (position == 0) {
            return LanguageYandex.ENGLISH;
        } else if (position == 1) {
            return LanguageYandex.VIETNAMESE;
        } else if (position == 2) {
            return LanguageYandex.FRENCH;
        } else if (position == 3) {
            return LanguageYandex.GERMAN;
        } else if (position == 4) {
            return LanguageYandex.CZECH;
        } else if (position == 5) {
            return LanguageYandex.ITALIAN;
        } else if (position == 6) {
            return LanguageYandex.RUSSIAN;
        } else if (position == 7) {
            return LanguageYandex.SPANISH;
        } else if (position == 8) {
            return LanguageYandex.PORTUGUESE;
        }
        return LanguageYandex.ENGLISH;
    }

    public void trackingTranslateSentences(String sentences) {
        String screen = getClass().getSimpleName();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!mLastString.trim().equals(s.toString())
                && !TextUtils.isEmpty(s.toString())
                && mTranslateBtn.getVisibility() != View.VISIBLE
                && !TextUtils.isEmpty(mSourceEditText.getText())) {
            doTranslate();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (s.length() > 0) {
            mImageClean.setVisibility(View.VISIBLE);
        } else {
            mImageClean.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Static nested class, so it holds no reference to the fragment; it only blocks the screen
     * with a progress dialog while the Translator works.
     */
    public static class LockViewOnTranslatorWorking implements Translator.OnTransatorTaskHandler {

        private CustomProgressDialog mDialog;

        public LockViewOnTranslatorWorking(Activity activity) {
            // The dialog is created only for an AppCompatActivity; otherwise mDialog stays null
            // and both callbacks do nothing.
            if (activity != null && activity instanceof AppCompatActivity) {
                mDialog = new CustomProgressDialog(activity);
            }
        }

        @Override
        public void onTaskPreExcute() {
            if (mDialog == null) {
                return;
            }
            mDialog.show();
            mDialog.setTitleDialog(WorkbenchApp.getResString(R.string.title_please_wait));
            mDialog.setMessageDialog(WorkbenchApp.getResString(R.string.translating));
            // The dialog cannot be cancelled by back or by an outside touch, so it stays up until
            // onTaskPostExcute dismisses it.
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        public void onTaskPostExcute() {
            // Any exception thrown by dismiss is printed and swallowed, so this callback never
            // throws back into the Translator.
            try {
                if (mDialog != null) {
                    mDialog.dismiss();
                }
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
