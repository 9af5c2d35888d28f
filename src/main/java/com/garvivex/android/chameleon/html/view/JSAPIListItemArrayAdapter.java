/*
 * Binds NameValuePair items to list rows for JSAPISelectList. Each row shows the item's name and,
 * when deletion is allowed, a delete button that asks the owning list to remove that row.
 */
package com.garvivex.android.chameleon.html.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.velretia.R;
import com.garvivex.android.utils.NameValuePair;

import java.util.ArrayList;

public class JSAPIListItemArrayAdapter extends ArrayAdapter<NameValuePair>
{
    public static final String TAG = "ChameleonDebug.JSAPIListItemArrayAdapter";

    private ArrayList<NameValuePair> data;
    private boolean allow_delete = false;

    public JSAPIListItemArrayAdapter(Context context, int layoutResourceId, ArrayList<NameValuePair> data)
    {
        super(context, layoutResourceId, R.id.label, data);

        this.data = data;
    }

    public JSAPIListItemArrayAdapter(Context context, int layoutResourceId, ArrayList<NameValuePair> data, boolean allow_delete)
    {
        super(context, layoutResourceId, R.id.label, data);

        setAllowDelete(allow_delete);

        this.data = data;
    }



    public void setAllowDelete(boolean value)
    {
        allow_delete = value;
    }

    /**
     * Rows may be recycled, so the button's visibility and listener are set on every call. The
     * parent must be a JSAPISelectList, and the row layout must contain label and delete_button
     * views. The name overwrites the text the base adapter wrote.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = super.getView(position, convertView, parent);

        TextView t = (TextView) v.findViewById(R.id.label);
        t.setText(data.get(position).name);

        final JSAPISelectList parent_ref = (JSAPISelectList) parent;

        Button b = (Button) v.findViewById(R.id.delete_button);

        if (allow_delete)
        {
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (parent_ref != null) {
                        // Passes the view holding the button so the list can resolve the row's
                        // position.
                        parent_ref.dispatchDeleteRequest((View) v.getParent());
                    }
                }
            });
        } else {
            b.setVisibility(View.GONE);
        }

        return v;
    }



}
