/*
 * Builds one swipeable page per WordContent, each a WordContentListView that lists the word's
 * ChildPart rows through a ListChildPartAdapter, with a blank spacer on top and a footer. The
 * header view floats over the pages, and each spacer is set to the header's height so the list
 * content starts below it. mHeightHeader is filled in by layout listeners and read when a page is
 * built. Each page's scroll listener moves, shows or hides the shared header and shadow through
 * showHeader, hideHeader and the MainActivity search button. When a structure is selected, its
 * rows are highlighted and the list is scrolled near them.
 */
package com.quadeno.dict.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.obleto.ActionLogger;
import com.quadeno.dict.app.MainActivity;
import com.quadeno.dict.app.R;
import com.quadeno.dict.core.ActionLogCode;
import com.quadeno.dict.core.WordContent;
import com.quadeno.dict.view.WordContentListView;
import com.quadeno.dict.wordobj.ChildPart;

import java.util.Arrays;
import java.util.List;

public class ContentViewPagerAdapter extends PagerAdapter {
	private final Context mContext;
	private final List<WordContent> mWords;
	private final View mViewHeader;
	private final ImageView mShadow;
	private final LayoutInflater mLayoutInflater;
	/**
	 * One spacer header per page position, kept so destroyItem can drop it; it starts with six
	 * slots and grows on demand.
	 */
	private View[] mPaddingHeaderViews = new View[6];
	private int mHeightHeader;
	private final String mSelectedStructure;
	
	public ContentViewPagerAdapter(Context context, View viewHeader, ImageView shadow, List<WordContent> words, String selectedStructure) {
		mContext = context;
		mWords = words;
		mViewHeader = viewHeader;
		mShadow = shadow;
		mLayoutInflater = LayoutInflater.from(context);
		mHeightHeader = 0;
		// The measured height is read once after the first layout pass; until then mHeightHeader
		// is 0, so pages built earlier get a zero-height spacer.
		mViewHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mViewHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mHeightHeader = mViewHeader.getMeasuredHeight();
			}
		});

		mSelectedStructure = selectedStructure;
	}

	@Override
	public int getCount() {
		return mWords.size();
	}

	/**
	 * Re-reads the header height after the next layout and calls notifyDataSetChanged, which
	 * recreates every page because getItemPosition returns POSITION_NONE, so the new spacers use
	 * the new height.
	 */
	public void updateHeaderSize() {
		mViewHeader.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				mViewHeader.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				mHeightHeader = mViewHeader.getHeight();
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View layout = mLayoutInflater.inflate(R.layout.fragment_content, container, false);
		WordContentListView lv = layout.findViewById(R.id.list_word_part);

		if (position >= mPaddingHeaderViews.length) {
			// Grows the array to fit the position, e.g. length 6, position 8 and 10 words gives a
			// new length of 10.
			mPaddingHeaderViews = Arrays.copyOf(mPaddingHeaderViews, Math.max(getCount(), position + 1));
		}
		mPaddingHeaderViews[position] = new View(mContext);
		mPaddingHeaderViews[position].setMinimumHeight(mHeightHeader);
		lv.addHeaderView(mPaddingHeaderViews[position]);
		View v = new View(mContext);
		v.setMinimumHeight(mContext.getResources().getDimensionPixelSize(R.dimen.mn_padding_top));
		lv.addFooterView(v);
		lv.setViewHeader(mViewHeader);
		lv.setShadow(mShadow);
		lv.setBackgroundColor(0);
		lv.setCacheColorHint(0);
		setContent(mContext, position, lv);
		container.addView(layout, 0);

		return layout;
	}

	/**
	 * Acts only when the header is GONE, so repeated scroll callbacks don't restart the animation.
	 */
	public void showHeader(boolean isAnim) {
		if (mViewHeader.getVisibility() == View.GONE) {
			mViewHeader.setVisibility(View.VISIBLE);
			if (isAnim) {
				mViewHeader.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_down_wordview));
			} else {
				mViewHeader.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.mainfadein));
			}
		}
	}

	/**
	 * Acts only when the header is VISIBLE; without isAnim it just disappears.
	 */
	public void hideHeader(boolean isAnim) {
		if (mViewHeader.getVisibility() == View.VISIBLE) {
			mViewHeader.setVisibility(View.GONE);
			if (isAnim) {
				mViewHeader.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_up_wordview));
			}
		}
	}

	public void resetBar() {
		if (mViewHeader != null) {
			mViewHeader.setTranslationY(0);
		}
	}

	private void setContent(final Context context, final int position, WordContentListView wordListView) {
		int dictType = mWords.get(position).getDictType();
		List<ChildPart> content = mWords.get(position).getContents();
		int indexStart = -1;
		int indexEnd = content.size() - 1;
		// Finds the first row whose text equals the selected structure, then extends the range
		// over the following MEANING_LINK, EXAMPLE, EX_EXPLAIN, STRUCTURE_NOTE and MEANING rows,
		// stopping before the first row of any other type. For rows A, S, MEANING, EXAMPLE, B with
		// S selected, start is 1 and end is 3. If nothing follows but those types, indexEnd stays
		// at the last row, and with no match indexStart stays -1.
		if (!TextUtils.isEmpty(mSelectedStructure)) {
			for (int i = 0; i < content.size(); i++) {
				if (indexStart < 0) {
					if (mSelectedStructure.equals(content.get(i).getContent())) {
						indexStart = i;
					}
				} else {
					ChildPart.LINE_TYPE type = content.get(i).getType();
					if (type == ChildPart.LINE_TYPE.MEANING_LINK ||
							type == ChildPart.LINE_TYPE.EXAMPLE ||
							type == ChildPart.LINE_TYPE.EX_EXPLAIN ||
							type == ChildPart.LINE_TYPE.STRUCTURE_NOTE ||
							type == ChildPart.LINE_TYPE.MEANING) {
						continue;
					} else {
						indexEnd = i - 1;
						break;
					}
				}
			}
		}

		ListChildPartAdapter childPartAdapter = new ListChildPartAdapter(context, null, content, dictType);
		if (indexStart > -1) {
			childPartAdapter.setSelectedStructurePosition(indexStart);
			childPartAdapter.setEndOfSelectedStructureIndex(indexEnd);
		}

		childPartAdapter.setInfo(dictType, false);

		// A single space is ignored; other links are logged, then looked up as a cross search in
		// MainActivity after 300 ms on a Handler bound to the current thread's looper.
		childPartAdapter.setOnClickableSpanClickListener((link, viewId) -> {
			if (link.equals(" ")) {
				return;
			}
			ActionLogger.log(mContext, ActionLogCode.ACTIONLOG_102109);
			new Handler().postDelayed(() -> {
				if (link == null || link.length() == 0) return;
				if (mContext instanceof MainActivity) {
					((MainActivity) mContext).lookupWord(link, MainActivity.SearchType.CROSS, viewId);
					((MainActivity) mContext).trackingWordLookup("cross_lookup", link);
				}
			}, 300);
		});

		wordListView.setAdapter(childPartAdapter);

		wordListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int oldFirstVisibleItem;
			private final int space = 10;
			private boolean isShowHeader = false;
			private int oldTop = -1;

			@Override
			public void onScrollStateChanged(AbsListView view, final int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
								 final int totalItemCount) {
				if (view.getId() == R.id.list_word_part) {
					final View child = view.getChildAt(0);
					int scrollY = (child == null ? 0 : child.getTop());

					// While the spacer row is still the first visible item, the header is shifted
					// up by the child's negative top so it scrolls with the content, unless it was
					// brought back by an earlier downward swipe.
					if (firstVisibleItem == 0) {
						showHeader(false);

						if (scrollY <= 0 && !isShowHeader) {
							mViewHeader.setTranslationY(scrollY);
						} else if (isShowHeader) {
							mViewHeader.setTranslationY(0);
						}
						if (isShowHeader && scrollY == 0) {
							isShowHeader = false;
						}
						mShadow.setVisibility(View.GONE);
					} else {
						mShadow.setVisibility(View.VISIBLE);
						// Past the spacer, movement is measured as the change in the first child's
						// top for the same first item; more than 10 px down shows the header, more
						// than 10 px up hides it, and smaller moves change nothing.
						if (firstVisibleItem == oldFirstVisibleItem) {
							if (scrollY - oldTop > space) { // content moved down: show header and search button
								((MainActivity) mContext).showButtonSearch(true);
								if (isShowHeader) {
									if (mViewHeader.getTranslationY() != 0) {
										mViewHeader.setTranslationY(0);
									}
								}
								showHeader(true);
								isShowHeader = true;
							} else if (scrollY - oldTop < -space) { // content moved up: hide header and search button
								((MainActivity) mContext).hideButtonSearch(true);
								hideHeader(true);
								isShowHeader = false;
							}
							oldTop = scrollY;
						} else {
							View firstChild = view.getChildAt(0);
							if (firstChild != null) {
								oldFirstVisibleItem = firstVisibleItem;
								oldTop = firstChild.getTop();
							}
						}
					}
				}
			}
		});

		if (indexStart > -1) {
			// keep a few rows above the selected structure in view
			int offset = 0;
			if (indexStart > 3) {
				int l = mWords.get(position).getContents().get(indexStart - 1).getContent().length();
				int l2 = mWords.get(position).getContents().get(indexStart - 2).getContent().length();
				int l3 = mWords.get(position).getContents().get(indexStart - 3).getContent().length();
				// The condition holds only when all three rows above are shorter than 40
				// characters, e.g. lengths 10, 25 and 39 give 0+0+0+3 = 3, so five rows are kept
				// above instead of three.
				if (l / 40 + l2 / 40 + l3 / 40 + 3 <= 3) {
					offset = -5;
				} else {
					offset = -3;
				}
			}
			indexStart = indexStart + offset;
			// A negative target falls back to the unshifted index, e.g. start 4 with offset -5
			// gives -1, so the selection stays at 4.
			wordListView.setSelection(indexStart >= 0 ? indexStart : indexStart - offset);
		}
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		mPaddingHeaderViews[position] = null;
		container.removeView((View) object);
	}

	@Override
	public void startUpdate(View container) {
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void restoreState(Parcelable bundle, ClassLoader classLoader) {
	}

	@Override
	public Parcelable saveState() {
		return null;
	}
}
