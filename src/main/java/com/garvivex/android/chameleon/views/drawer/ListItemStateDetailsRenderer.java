/*
 * Exposes per-item state details of an icon grid and redraws single items after state changes.
 */
package com.garvivex.android.chameleon.views.drawer;

public interface ListItemStateDetailsRenderer {

    IconGrid.ListItemStateDetails  statedetails_getStateDetailsFor(IconGrid.ListItem item);
    void statedetails_removeStateDetailsFor(IconGrid.ListItem item);
    void statedetails_clear();
    void redrawItem(IconGrid.ListItem item);
}
