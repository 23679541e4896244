/*
 * Shows the list of backups, one row per BackupInfo, with its date and time, a device label and
 * favor and recent counts. A BackupManager must be given through setManager before reload does
 * anything. reload queries all backups off the main thread, replaces the adapter's content in one
 * change, and passes the list or the error to the caller's callback. getView fills recycled rows
 * through a ViewHolder and picks each row's background by its place in the list.
 */
package com.quadeno.dict.backup;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.backup.data.BackupInfo;
import com.quadeno.dict.backup.data.BackupManager;
import com.quadeno.dict.backup.data.async.StatedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BackupAdapter extends ArrayAdapter<BackupInfo> {
    private BackupManager mManager;
    /**
     * These are static, so every adapter shares them; each constructor call overwrites both
     * formats, and formatTime uses whichever were set last.
     */
    private static SimpleDateFormat DATEFORMAT;
    private static SimpleDateFormat TIMEFORMAT;

    public BackupAdapter(Context context) {
        super(context, 0, new ArrayList<BackupInfo>());
        //multiple language
        if ((context.getResources().getConfiguration().locale != null) && (!Locale.getDefault().getLanguage().contains("vi"))) {
            // When the configuration locale is set and the default language does not contain "vi",
            // the configuration locale is used with month first; otherwise a US-locale pattern
            // puts the day first, e.g. "05 Mar" rather than "Mar 05".
            DATEFORMAT = new SimpleDateFormat("MMM dd", context.getResources().getConfiguration().locale);
            TIMEFORMAT = new SimpleDateFormat("HH:mm", context.getResources().getConfiguration().locale);
        } else {
            DATEFORMAT = new SimpleDateFormat("dd MMM", Locale.US);
            TIMEFORMAT = new SimpleDateFormat("HH:mm", Locale.US);
        }
    }

    public void setManager(BackupManager manager) {
        mManager = manager;
    }

    /**
     * Does nothing, and never calls callback, when no manager is set; callback itself may be null.
     */
    public void reload(final StatedAsyncTask.ResultCallback<List<BackupInfo>> callback) {
        if (mManager == null) {
            return;
        }
        /* Load the new content */
        StatedAsyncTask<Void, Void, List<BackupInfo>> task = new StatedAsyncTask<Void, Void, List<BackupInfo>>() {
            @Override
            protected List<BackupInfo> doInBackground(Void... params) {
                try {
                    // Runs off the main thread; a BackupException is handed to fail and null is
                    // returned.
                    return mManager.queryAllBackups();
                } catch (BackupException e) {
                    fail(e);
                    return null;
                }
            }

            @Override
            public void onSuccess(List<BackupInfo> list) {
                // Notification is switched off so that clear and each add do not each refresh the
                // list; the single notifyDataSetChanged afterwards publishes the whole new set,
                // and notify-on-change is then restored for later edits.
                setNotifyOnChange(false);
                clear(); // Clear the old dataset
                for (BackupInfo log : list) {
                    add(log);
                }
                notifyDataSetChanged();
                setNotifyOnChange(true);
                // The caller's callback runs only after the adapter already holds the new rows.
                if (callback != null) {
                    callback.onSuccess(list);
                }
            }

            @Override
            public void onFailed(Throwable t) {
                if (callback != null) {
                    callback.onFailed(t);
                }
            }
        };
        task.executeParallel();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        ViewHolder holder;
        // A new view is inflated and its four TextViews are cached in a ViewHolder tag only when
        // convertView is null; a reused row reads the cached holder back from its tag.
        if (convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.item_backup, null);
            holder = new ViewHolder();
            holder.mTimeText = v.findViewById(R.id.text_backup_time);
            holder.mLabelText = v.findViewById(R.id.text_backup_label);
            holder.mFavorCountText = v.findViewById(R.id.text_backup_favor);
            holder.mRecentCountText = v.findViewById(R.id.text_backup_recent);
            v.setTag(holder);
        } else {
            v = convertView;
            holder = (ViewHolder) convertView.getTag();
        }

        BackupInfo info = getItem(position);
        holder.mTimeText.setText(ViewHolder.formatTime(getContext(), info.getTime()));
        int recentCount = info.getRecentCount();
        // A count of zero or less hides the field with GONE. Visibility is set in both branches
        // because a reused row may still carry the previous item's state.
        if (recentCount > 0) {
            holder.mRecentCountText.setVisibility(View.VISIBLE);
            holder.mRecentCountText.setText(String.valueOf(recentCount));
        } else {
            holder.mRecentCountText.setVisibility(View.GONE);
        }
        int favorCount = info.getFavorCount();
        if (favorCount > 0) {
            holder.mFavorCountText.setVisibility(View.VISIBLE);
            holder.mFavorCountText.setText(String.valueOf(favorCount));
        } else {
            holder.mFavorCountText.setVisibility(View.GONE);
        }
        // The device name fills the placeholder in the device_backup_possession string.
        holder.mLabelText.setText(String.format(getContext().getString(R.string.device_backup_possession), info.getDeviceName()));

        // A lone row gets the single background; otherwise the first, last and middle rows get
        // top, bottom and middle. With 3 rows, positions 0, 1 and 2 get top, middle and bottom.
        if (getCount() == 1) {
            holder.mTimeText.setBackgroundResource(R.drawable.history_item_bg_single);
        } else if (position == 0) {
            holder.mTimeText.setBackgroundResource(R.drawable.history_item_bg_top);
        } else if (position == getCount() - 1) {
            holder.mTimeText.setBackgroundResource(R.drawable.history_item_bg_bottom);
        } else {
            holder.mTimeText.setBackgroundResource(R.drawable.history_item_bg_middle);
        }
        // Padding is set after the background because setting a background can replace the view's
        // padding with the drawable's. The 28 is scaled by scaledDensity, so at 2.0 the left
        // padding is 56 px.
        holder.mTimeText.setPadding((int) (28 * getContext().getResources().getDisplayMetrics().scaledDensity), 0, 0, 0);

        return v;
    }

    /**
     * Shared span objects, reused for every formatted time.
     */
    public static final StyleSpan boldStyle = new StyleSpan(Typeface.BOLD);
    public static final StyleSpan lightStyle = new StyleSpan(Typeface.NORMAL);

    private static final class ViewHolder {
        TextView mTimeText;
        TextView mLabelText;
        TextView mFavorCountText;
        TextView mRecentCountText;

        /**
         * Builds two lines, date then time, with the date bold and the time in normal style. For
         * "Mar 05\n14:30", datePart has length 6, so bold covers 0..6, and normal starts at 7,
         * past the newline at index 6, and ends at 12.
         */
        private static SpannableStringBuilder formatTime(Context context, long timeInMilis) {
            Date date = new Date(timeInMilis);
            String datePart = DATEFORMAT.format(date);
            String timePart = "\n" + TIMEFORMAT.format(date);
            String wholeText = datePart + timePart;
            SpannableStringBuilder builder = new SpannableStringBuilder(wholeText);
            builder.setSpan(boldStyle, 0, datePart.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            builder.setSpan(lightStyle, datePart.length() + 1, wholeText.length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            return builder;
        }
    }
}
