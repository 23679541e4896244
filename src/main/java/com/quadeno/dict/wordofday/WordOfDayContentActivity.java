/*
 * Reads the shown words once in onCreate and hands them to a pager adapter that builds a ListView
 * page per word through WordOfDayChildPartAdapter. A tap on a clickable span in that page ends the
 * activity with the tapped text as its result. A caller starts it with startForResult and finds
 * the text under KEY_WORD when its request code equals REQUEST_CODE.
 */
package com.quadeno.dict.wordofday;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quadeno.dict.app.R;
import com.quadeno.dict.wordofday.db.WordOfDay;
import com.quadeno.dict.wordofday.db.WordOfDayDb;

import java.util.List;

/**
 * The shown words of the day, newest first, one page each in a pager that loops: page pos shows
 * word pos % count. Tapping a word or the footer link returns that word to the caller.
 */
public class WordOfDayContentActivity extends AppCompatActivity {

    public static final String KEY_WORD = "com.quadeno.dict.wordofday.KEY_WORD";
    private static final String KEY_POSITION = "com.quadeno.dict.wordofday.KEY_POSITION";
    public static final int REQUEST_CODE = 11119;

    private List<WordOfDay> mWords;

    /**
     * pos is a pager page, not a list index. Pages map to words by modulo, so with 5 words pos 7
     * opens word 2.
     */
    public static void startForResult(Activity activity, int pos) {
        Intent intent = new Intent(activity, WordOfDayContentActivity.class);
        intent.putExtra(KEY_POSITION, pos);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_of_day_content);
        findViewById(R.id.back_to_previous).setOnClickListener(v -> finish());

        // The list is loaded only here, and every page reads this same list.
        mWords = WordOfDayDb.getInstance().getShownWords();
        ViewPager pager = findViewById(R.id.vpWords);
        pager.setAdapter(new WordPagerAdapter());
        // A missing extra opens page 0. Passing false jumps straight to the page without the
        // scroll animation.
        pager.setCurrentItem(getIntent().getIntExtra(KEY_POSITION, 0), false);
    }

    private void returnWord(String word) {
        setResult(RESULT_OK, new Intent().putExtra(KEY_WORD, word));
        finish();
    }

    private class WordPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // An empty list yields no pages, so instantiateItem never takes a modulo by zero.
            // Otherwise Integer.MAX_VALUE pages let the pager keep scrolling around the list.
            return mWords.isEmpty() ? 0 : Integer.MAX_VALUE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Page index modulo list size: with 3 words, page 4 shows word 1.
            WordOfDay word = mWords.get(position % mWords.size());
            WordOfDayChildPartAdapter adapter = new WordOfDayChildPartAdapter(
                    WordOfDayContentActivity.this, null, word.getContent().getContents(), 0);
            adapter.setWordOfDay(word);
            // The span's type is ignored; only the tapped text goes back to the caller.
            adapter.setOnClickableSpanClickListener((text, typeId) -> returnWord(text));
            ListView list = new ListView(WordOfDayContentActivity.this);
            list.setDivider(null);
            list.setAdapter(adapter);
            // The view added here is the object returned, which is what isViewFromObject's
            // identity check and destroyItem's removal expect.
            container.addView(list);
            return list;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
