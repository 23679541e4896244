/*
 * Sends one request per doTranslate call and keeps the latest task in mTask, so isTranslating is
 * true from that call until the task's finish runs. Setters return this so the views and languages
 * can be chained before doTranslate. The languages are read when doTranslate runs, so a later
 * change affects only the next request. Success, failure and cancellation all end in finish, which
 * tells the handler; only a success touches the views, and a failure shows a toast instead.
 */
package com.quadeno.dict.core;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rmtheis.yandtran.language.LanguageYandex;
import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;
import com.quadeno.dict.util.JSONParser;
import com.quadeno.dict.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Translates text through the translate web service (GET text and lang=src-dest, answer
 * {"code":200,"text":[...]}) off the UI thread. The handler's callbacks and the result view run
 * on the UI thread; a result shows the result view and hides the translate button.
 */
public class Translator {

    private static final String TRANSLATE_URL = "https://translate.example/api/v1.5/tr.json/translate";

    /**
     * Each started task calls onTaskPreExcute before its request and onTaskPostExcute once after
     * it ends, whether by result, failure or cancellation, both on the UI thread.
     */
    public interface OnTransatorTaskHandler {
        void onTaskPreExcute();

        void onTaskPostExcute();
    }

    private final Activity mActivity;
    private final OnTransatorTaskHandler mHandler;
    private TextView mResultTextView;
    private View mTranslateButton;
    private LanguageYandex mSrcLanguage = LanguageYandex.ENGLISH;
    private LanguageYandex mDestLanguage = LanguageYandex.VIETNAMESE;
    private TranslateTask mTask;

    /**
     * Both may be null: the quick search window passes no handler and, when the main screen is
     * gone, no activity.
     */
    public Translator(Activity activity, OnTransatorTaskHandler handler) {
        mActivity = activity;
        mHandler = handler;
    }

    public Translator setResultTextView(TextView resultTextView) {
        mResultTextView = resultTextView;
        return this;
    }

    public Translator setTranslateButton(View translateButton) {
        mTranslateButton = translateButton;
        return this;
    }

    public Translator setSrcLanguage(LanguageYandex language) {
        mSrcLanguage = language;
        return this;
    }

    public Translator setDestLanguage(LanguageYandex language) {
        mDestLanguage = language;
        return this;
    }

    public boolean isTranslating() {
        return mTask != null;
    }

    public void doTranslate(String text) {
        // A task that is still running is not cancelled here; mTask simply points at the new one.
        mTask = new TranslateTask(mSrcLanguage + "-" + mDestLanguage);
        // THREAD_POOL_EXECUTOR lets the request run beside other AsyncTasks instead of queueing
        // behind them on the serial executor.
        mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, text);
    }

    /**
     * Stops a running translation: its result is dropped and the handler gets onTaskPostExcute.
     */
    public void off() {
        if (mTask != null) {
            // With cancel(true) the worker thread is interrupted and AsyncTask calls onCancelled
            // instead of onPostExecute, so mTask stays set until that callback runs.
            mTask.cancel(true);
        }
    }

    private class TranslateTask extends AsyncTask<String, Void, String> {
        private final String mLang;

        TranslateTask(String lang) {
            mLang = lang;
        }

        @Override
        protected void onPreExecute() {
            if (mHandler != null) {
                mHandler.onTaskPreExcute();
            }
        }

        /**
         * Returns the translated text, or null when the service could not be reached or refused.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                // The text is URL-encoded as UTF-8; mLang is the source-destination pair fixed
                // when the task was made.
                JSONObject json = new JSONParser().getJSONFromUrl(TRANSLATE_URL + "?lang=" + mLang
                        + "&text=" + URLEncoder.encode(params[0], "UTF-8"));
                // optInt gives 0 when code is missing, so an answer without a code is treated as
                // refused.
                if (json == null || json.optInt("code") != 200) {
                    return null;
                }
                JSONArray texts = json.getJSONArray("text");
                StringBuilder result = new StringBuilder();
                // The parts are joined with no separator: ["Xin ", "chào"] gives "Xin chào".
                for (int i = 0; i < texts.length(); i++) {
                    result.append(texts.getString(i));
                }
                return result.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // finish runs first, so the handler hears that the task ended before the toast shows
            // or the views change.
            finish();
            if (result == null) {
                // The activity may be null, so the application context shows the toast instead.
                Context context = mActivity != null ? mActivity : WorkbenchApp.getAppContext();
                Util.showToast(context, R.string.translate_failed, Toast.LENGTH_SHORT);
                return;
            }
            if (mResultTextView != null) {
                mResultTextView.setText(result);
                mResultTextView.setVisibility(View.VISIBLE);
            }
            if (mTranslateButton != null) {
                mTranslateButton.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled(String result) {
            finish();
        }

        private void finish() {
            // An older task that ends after a newer one has started must not clear mTask, or
            // isTranslating would report false while the newer task is still running.
            if (mTask == this) {
                mTask = null;
            }
            if (mHandler != null) {
                mHandler.onTaskPostExcute();
            }
        }
    }
}
