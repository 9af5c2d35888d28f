/*
 * Shows NameValuePair items with optional per-row deletion. setListItems builds a
 * JSAPIListItemArrayAdapter over the given list. The adapter's delete buttons call
 * dispatchDeleteRequest, which removes the item, records it in deleted_items and notifies the
 * DeleteItemListener.
 */
package com.garvivex.android.chameleon.html.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.velretia.R;
import com.garvivex.android.utils.NameValuePair;

import java.util.ArrayList;

public class JSAPISelectList extends ListView
{
    public static final String TAG = "ChameleonDebug.JSAPISelectList";

    /**
     * Read only when setListItems builds the adapter, so call setAllowDelete first; later changes
     * do not affect rows already bound.
     */
    private boolean allow_delete = false;

    private ArrayList<NameValuePair> items;
    /**
     * Stays null until the first deletion.
     */
    private ArrayList<NameValuePair> deleted_items;

    private JSAPIListItemArrayAdapter adapter;

    private DeleteItemListener delete_item_listener;

    public JSAPISelectList(Context context)
    {
        super(context);
    }

    public JSAPISelectList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public JSAPISelectList(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public interface DeleteItemListener {
        public void onDeleteItem(JSAPISelectList list, NameValuePair item);
    }

    public void setOnDeleteItemListener(DeleteItemListener listener)
    {
        delete_item_listener = listener;
    }

    protected void dispatchOnDeleteItem(NameValuePair item)
    {
        if (delete_item_listener!=null)
        {
            delete_item_listener.onDeleteItem(this,item);
        }
    }


    public void setAllowDelete(boolean value)
    {
        allow_delete = value;
    }

    public void setListItems(ArrayList<NameValuePair> items)
    {
        this.items = items;

        adapter = new JSAPIListItemArrayAdapter(getContext(), R.layout.jsapi_list_item, items, allow_delete);

        setAdapter(adapter);
    }

    public ArrayList<NameValuePair> getListItems()
    {
        return items;
    }

    public JSAPIListItemArrayAdapter getNameValueAdapter()
    {
        return adapter;
    }

    public NameValuePair getPairAt(int position)
    {
        return adapter.getItem(position);
    }

    public ArrayList<NameValuePair> getDeletedItems()
    {
        return deleted_items;
    }

    /**
     * Returns false when no items have been set yet or when every item has been deleted.
     */
    public boolean containsListItems()
    {
        boolean r = false;

        if (adapter!=null && !adapter.isEmpty())
        {
            r = true;
        }

        return r;
    }

    /**
     * v must be a row this list currently shows. The adapter removes the item from the list it
     * wraps, which is the list given to setListItems, so getListItems reflects the deletion.
     */
    public void dispatchDeleteRequest(View v)
    {
        int position = getPositionForView(v);

        if (deleted_items==null)
        {
            deleted_items = new ArrayList<NameValuePair>();
        }

        NameValuePair item_to_remove = adapter.getItem(position);
        adapter.remove(item_to_remove);

        deleted_items.add(item_to_remove);

        dispatchOnDeleteItem(item_to_remove);
        invalidate();
    }
}
