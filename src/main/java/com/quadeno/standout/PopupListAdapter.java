/*
 * Renders drop-down list items as rows showing each item's description, inflating the given row
 * layout only when no recycled row is supplied.
 */
package com.quadeno.standout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quadeno.dict.app.R;

import java.util.List;

public class PopupListAdapter extends ArrayAdapter<StandOutWindow.DropDownListItem>
{
    Context mContext;
    int layoutResourceId;
    List<StandOutWindow.DropDownListItem> data = null;

    public PopupListAdapter(Context context, int layoutResourceId, List<StandOutWindow.DropDownListItem> data)
    {
        // The items are kept in data and read by position in getView, not handed to the base
        // class.
        super(context, layoutResourceId);
        this.layoutResourceId = layoutResourceId;
        this.mContext = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View row = convertView;

        // Only a null convertView causes inflation; a recycled row is reused and just receives new
        // text.
        if(row == null)
        {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Passing parent with attachToRoot false applies the parent's layout params without
            // adding the row, since the list view attaches it itself.
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        StandOutWindow.DropDownListItem item = data.get(position);
        // The row layout must contain a TextView with id description for setText to have a target.
        TextView tvText = row.findViewById(R.id.description);
        tvText.setText(item.description);
        return row;
    }

}
