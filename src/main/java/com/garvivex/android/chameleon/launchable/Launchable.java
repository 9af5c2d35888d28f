/*
 * Marks items that can both sit in the icon grid and be dragged and dropped.
 */
package com.garvivex.android.chameleon.launchable;

import com.garvivex.android.chameleon.views.dragging2.DragDropInteraction;
import com.garvivex.android.chameleon.views.drawer.IconGrid;

public interface Launchable extends IconGrid.ListItem, DragDropInteraction.DraggableItem
{
}
