/*
 * Shows one spelling line in which each word becomes a clickable span made by a caller-supplied
 * generator. The constructor inflates the item layout, reads two margins and sets the text size
 * from the app's font-size setting. setItemInfo then builds the spanned text and gives the text
 * view its top margin. The generator can be swapped with its setter, but only text set after the
 * swap uses the new one.
 */
package com.quadeno.dict.spelling;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.app.WorkbenchApp;

import java.text.BreakIterator;
import java.util.Locale;

public class SpellingView extends LinearLayout {
	private ClickableSpanGenerator mClickableSpanGenerator;
	 TextView spellingTextView;

	int mMarginTop;
	int mMarginTopExplain;
	/**
	 * The context passed to the constructor.
	 */
	Context mContext;

	/**
	 * Makes one ClickableSpan for each word segment and one more for the single trailing space.
	 */
	public interface ClickableSpanGenerator {
		public ClickableSpan generate(String text);
	}

	public void setClickableSpanGenerator(ClickableSpanGenerator onClick) {
		mClickableSpanGenerator = onClick;
	}

	public SpellingView(
			Context context, int Type,
			ClickableSpanGenerator clickableSpanGenerator) {
		super(context);
		mClickableSpanGenerator = clickableSpanGenerator;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.spelling_item, this);
		this.spellingTextView = findViewById(R.id.spelling_txt);
		mMarginTop = this.getResources().getDimensionPixelSize(
				R.dimen.ex_margin_top);
		mMarginTopExplain = this.getResources().getDimensionPixelSize(
				R.dimen.ex_explain_margin_top);

		// SMALL uses the m size, NORMAL and the default case use l, and LARGE and VERY_LARGE both
		// use vl.
		switch (WorkbenchApp.getAppConfig().getFontSize()) {
		case SMALL:
			spellingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.ex_font_size_m));
			break;
		case NORMAL:
			spellingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.ex_font_size_l));
			break;
		case LARGE:
			spellingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.ex_font_size_vl));
			break;
		case VERY_LARGE:
			spellingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.ex_font_size_vl));
			break;
		default :
			spellingTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
					.getDimension(R.dimen.ex_font_size_l));
			break;
		}
		mContext = context;

	}

	/**
	 * Sets the spanned text first, then replaces the text view's layout params with wrap-content
	 * ones that carry mMarginTop as the top margin.
	 */
	public void setItemInfo(String SpellingString, int rate) {

		setSpannableString(SpellingString);
		LayoutParams textlp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		textlp.setMargins(0, mMarginTop, 0, 0);
		spellingTextView.setLayoutParams(textlp);


	}

	private void setNormalString(String SpellingString) {
		spellingTextView.setTextColor(getResources().getColor(
				R.drawable.ex_vi_text_color));

		if (!SpellingString.trim().equals("")) {
			spellingTextView.setText(SpellingString);
		} else {
			// Blank input hides the text view (GONE) instead of showing an empty line.
			spellingTextView.setVisibility(View.GONE);
		}

	}

	private void setSpannableString(String SpellingString) {

		spellingTextView.setTextColor(getResources().getColor(
				R.drawable.ex_en_text_color));
		spellingTextView.setLinkTextColor(getResources().getColorStateList(
				R.drawable.ex_en_text_color));
		// A space is appended so the end span below has a character to cover. Word boundaries come
		// from the original string, so their offsets line up with the builder.
		SpannableStringBuilder stringBuilder = new SpannableStringBuilder(
				SpellingString + " ");
		BreakIterator boundary = BreakIterator.getWordInstance(Locale.US);
		boundary.setText(SpellingString);
		int start = boundary.first();
		// Walks consecutive break positions. For "go home" the boundaries 0, 2, 3, 7 give the
		// segments "go", " " and "home", and only segments that start with a letter or digit get a
		// span.
		for (int end = boundary.next(); end != BreakIterator.DONE; start = end, end = boundary
				.next()) {
			String matched = SpellingString.substring(start, end);
			char first = matched.charAt(0);
			if (Character.isLetterOrDigit(first)) {
				if (mClickableSpanGenerator != null) {
					stringBuilder.setSpan(
							mClickableSpanGenerator.generate(matched), start,
							end, 0);
				}
			}
		}

		// Spans the appended space on its own, from offset length to length plus one.
		if (mClickableSpanGenerator != null) {
			stringBuilder.setSpan(
					mClickableSpanGenerator.generate(" "),
					SpellingString.length(), SpellingString.length() + 1, 0);
		}

		spellingTextView.setText(stringBuilder, TextView.BufferType.SPANNABLE);

		// LinkMovementMethod is needed for taps on ClickableSpans to reach their click handlers.
		spellingTextView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
