package com.quadeno.dict.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.quadeno.dict.app.R;

/**
 * The favourite words: listed, opened and removed (swipe with undo, or delete all) as
 * RecentsFragment does for the recent words.
 */
public class FavoritesFragment extends RecentsFragment {

    public FavoritesFragment() {
        mFavourite = true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.title)).setText(R.string.item_favorite);
        ((TextView) view.findViewById(R.id.empty)).setText(R.string.no_favorite_words);
    }
}
