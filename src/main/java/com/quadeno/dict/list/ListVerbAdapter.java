/*
 * Feeds the irregular-verb ListView from one of two sources. The first is this adapter itself,
 * which reads the count and each row from the IrregularInflector singleton. The second is a
 * SimpleCursorAdapter over IrregularInflector's filter cursor. filter swaps the list between the
 * two and keeps at most one filter adapter in mFilterAdapter. It closes the previous cursor
 * through changeCursor(null) before replacing it or going back to the full list.
 */
package com.quadeno.dict.list;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.SimpleCursorAdapter;

import com.quadeno.dict.app.R;
import com.quadeno.dict.verbs.IrregularInflector;
import com.quadeno.dict.verbs.IrregularVerb;

public class ListVerbAdapter extends BaseAdapter {
	private final Context mContext;
	private final ListView mList;

	private SimpleCursorAdapter mFilterAdapter = null;

	public ListVerbAdapter(Context context, ListView list) {
		this.mContext = context;
		this.mList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflatER;
		ViewHolder holder;
		View rowVIEW = convertView;
		if (rowVIEW == null) {
			// The context must be an Activity, or this cast throws.
			inflatER = ((Activity) mContext).getLayoutInflater();
			rowVIEW = inflatER.inflate(R.layout.list_verbs_item, null);

			holder = new ViewHolder();
			holder.txtINF = rowVIEW.findViewById(R.id.infinitive);
			holder.txtSIM = rowVIEW.findViewById(R.id.simple_past);
			holder.txtPAR = rowVIEW.findViewById(R.id.past_participle);
			rowVIEW.setTag(holder);
		}
		else {
			holder = (ViewHolder) rowVIEW.getTag();
		}
		holder.setData((IrregularVerb) getItem(position));
		return rowVIEW;
	}

	@Override
	public long getItemId(int position) {
		// Row ids are positions, so they change whenever the verb list changes.
		return position;
	}

	@Override
	public int getCount() {
		return IrregularInflector.getInstance().getNum();
	}

	@Override
	public Object getItem(int position) {
		return IrregularInflector.getInstance().getItem(position);
	}

	/**
	 * Returns true when the list's adapter was switched. For example, an empty constraint with a
	 * filter active restores this adapter and returns true. An empty constraint with no filter
	 * active returns false, since there is nothing to undo.
	 */
	public boolean filter(CharSequence constraint) {
		if (TextUtils.isEmpty(constraint) && mFilterAdapter != null) {
			if (mFilterAdapter != null) {
				mFilterAdapter.changeCursor(null);
				mFilterAdapter = null;
			}
			mList.setAdapter(this);
			return true;
		}

		if(TextUtils.isEmpty(constraint)) {
			return false;
		}

		//do real filter
        String[] from = new String[] { "infinitive", "simple", "participle" };
        int[] to = new int[] { R.id.infinitive, R.id.simple_past, R.id.past_participle };

        Cursor mFilterCursor = IrregularInflector.getInstance().getFilter(constraint);

        if (mFilterAdapter != null) {
            mFilterAdapter.changeCursor(null);
        }

        mFilterAdapter = new SimpleCursorAdapter(mContext, R.layout.list_verbs_item, mFilterCursor, from, to);
		// Returning false lets SimpleCursorAdapter apply its default text binding to every mapped
		// view.
		mFilterAdapter.setViewBinder((view, cursor, columnIndex) -> {
			return false;
		});
		mList.setAdapter(mFilterAdapter);
		return true;
	}

	private static class ViewHolder {
		TextView txtINF;
		TextView txtSIM;
		TextView txtPAR;
		
		public void setData(IrregularVerb verb) {
			txtINF.setText(verb.getInfinitive());
			txtSIM.setText(verb.getPastSimple());
			txtPAR.setText(verb.getPastParticiple());
		}
	}
}
