/*
 * Shows dictionaries in an expandable list, one group per key of the map passed to setData, each
 * child a DictStoreItem row with its name, language and an active/inactive icon. setData must run
 * before the list asks for counts, since groups stays null until then. Tapping a row's icon flips
 * the item's active flag, saves it through ExtraDictDbManager, reloads the Util dictionary lists
 * and refreshes the list.
 */
package com.quadeno.dict.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.dict.app.R;
import com.quadeno.dict.core.DictStoreItem;
import com.quadeno.dict.db.ExtraDictDbManager;
import com.quadeno.dict.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DictManageAdapter extends BaseExpandableListAdapter {

	private final Context mContext;

	private LayoutInflater mInflater = null;

	private Map<String, ArrayList<DictStoreItem>> children;
	private ArrayList<String> groups;
	private DictStoreItem item;

	List<DictStoreItem> groupList = new ArrayList<>();
	private final int typeId = 0;

	/**
	 * Caches a row's views in the row's tag so recycled rows skip findViewById.
	 */
	static class ViewHolder {
		TextView text;
		TextView desc;
		ImageView ivActive;
	}

	public DictManageAdapter(Context context) {
		mContext = context;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setData(Map<String, ArrayList<DictStoreItem>> listMap) {
		this.children = listMap;
		groups = new ArrayList<>();
		groups.addAll(children.keySet());
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	/**
	 * Groups are looked up by position in the map's key set, the same order groups was copied from
	 * in setData.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return children.get(children.keySet().toArray()[groupPosition]).size();
	}

	@Override
	public String getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public DictStoreItem getChild(int groupPosition, int childPosition) {
		return children.get(children.keySet().toArray()[groupPosition]).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.dict_manage_group, null);
		}
		((ExpandableListView) parent).expandGroup(groupPosition);
		TextView tvGroup = v.findViewById(R.id.tvGroup);
		tvGroup.setText(getGroup(groupPosition));
		return v;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		final DictStoreItem child = getChild(groupPosition, childPosition);
		Log.e("getChildView", child.getNameEV());
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_dict_store, null);
			holder = new ViewHolder();

			holder.text = convertView.findViewById(R.id.tvName);
			holder.desc = convertView.findViewById(R.id.tvLanguage);
			holder.ivActive = convertView.findViewById(R.id.ivFuntion);
			convertView.setTag(holder);

		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// holder is assigned in two branches, so this final copy is what the click lambda
		// captures.
		final ViewHolder clickHolder = holder;
		if (child.isActive()) {
			holder.ivActive.setImageResource(R.drawable.ic_downloaded);
		} else {
			holder.ivActive.setImageResource(R.drawable.radio_uncheck);
		}
		holder.text.setText(child.getNameEV());
		holder.desc.setText(child.getLanguageEV());
		// The icon is switched right away, then the change is saved, the shared Util lists are
		// reloaded, and notifyDataSetChanged redraws the rows.
		holder.ivActive.setOnClickListener(v -> {
			// dictionaries with id 0 and 1 can't be toggled
			if (child.getId() == 0 || child.getId() == 1) {
				return;
			}
			if (child.isActive()) {
				child.setActive(false);
				clickHolder.ivActive.setImageResource(R.drawable.radio_uncheck);
			} else {
				child.setActive(true);
				clickHolder.ivActive.setImageResource(R.drawable.ic_downloaded);
			}
			ExtraDictDbManager.getInstance().update(child);
			Util.reloadDictStoreList();
			Util.loadDictNameType();
			notifyDataSetChanged();
		});
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}
}
