/*
 * Carries a dragged launchable item through its drop and decides what happens once the drop has
 * played out. onDropResult scans the target's messages and records an APPINFO or UNINSTALL request
 * in two flags. onDropAnimationComplete later reads those flags, clears any "just_added" state on
 * the target, and then opens app info, starts a delete, or fires the item's drop intent. A delete
 * either discards the dragged placement, uninstalls the app, or asks before removing a parent
 * folder. folder_to_delete holds that folder between the dialog and its button click.
 */
package com.garvivex.android.chameleon.views.dragging2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.launchable.LaunchableApp;
import com.garvivex.android.chameleon.launchable.LaunchableCatalogue;
import com.garvivex.android.chameleon.launchable.LaunchableFolder;
import com.garvivex.android.chameleon.launchable.LaunchableShortcutInstance;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.chameleon.views.drawer.ListItemStateDetailsRenderer;
import com.garvivex.android.chameleon.views.launcher.LaunchableAppShelfView;
import com.garvivex.android.chameleon.views.widget.AppLauncherWidgetLayout;

public class LaunchableItemDragDropInteraction extends DefaultAnimatedDragDropInteraction {
    /**
     * Set by onDropResult when a target sends APPINFO for an app; onDropAnimationComplete gives it
     * priority over the uninstall flag.
     */
    private boolean do_app_info = false;
    /**
     * Set by onDropResult when a target sends UNINSTALL for an app or folder; it is acted on only
     * if do_app_info is false.
     */
    private boolean do_app_uninstall = false;

    public LaunchableItemDragDropInteraction(DragDropInteraction.DraggableItem item, DragDropInteraction.DragSource drag_source, Rect pickup_home_rect, Point touch_start_point) {
        super(item, drag_source, pickup_home_rect, touch_start_point);
    }

    @Override
    public void onDragStart(Point touch_point) {
        super.onDragStart(touch_point);
    }

    @Override
    public void onDrop(Point touch_point, DragDropInteraction.DropTargetResult result) {
        super.onDrop(touch_point, result);
    }


    @Override
    protected void onDropResult(DragDropInteraction.DropTargetResult result){
        super.onDropResult(result);

        // A result with no messages leaves both flags false. Ids are matched exactly, and each
        // match sets its flag, so both flags can end up true.
        if (result.messages != null) {

            for (DragDropInteraction.DropTargetMessageData messagedata : result.messages) {
                Log.d("test", "onDrop message:" + messagedata.id);

                if (messagedata.id.contentEquals("APPINFO")) {

                    // Info is offered only for apps, which keeps the LaunchableApp cast in
                    // onItemInfo valid.
                    if (getItem() instanceof LaunchableApp) {
                        do_app_info = true;
                    }

                } else if (messagedata.id.contentEquals("UNINSTALL")) {

                    if (getItem() instanceof LaunchableApp || getItem() instanceof LaunchableFolder) {
                        do_app_uninstall = true;
                    }
                }
            }
        }
    }

    @Override
    protected void onDropAnimationComplete() {
        DragDropInteraction.DropTargetResult result = this.getDropTargetResult();

        if (result != null) {
            // A target can report the item it just added under "just_added". If that target
            // renders state details, the item's "just_added" state is reset to 0 and the item
            // redrawn after the animation.
            Object last_added = result.getDataForMessage("just_added");

            if (result != null && last_added != null) {
                if (result.drop_target instanceof ListItemStateDetailsRenderer) {
                    ((ListItemStateDetailsRenderer) result.drop_target).statedetails_getStateDetailsFor((IconGrid.ListItem) last_added).updateState("just_added", 0);
                    ((ListItemStateDetailsRenderer) result.drop_target).redrawItem((IconGrid.ListItem) last_added);
                }
            }

            // Only one action runs: info beats uninstall, and the drop intent is launched, with
            // the item's own request code, only when neither flag is set.
            if (do_app_info) {
                // Info and delete both set the root's preventChangeModeOnResume before acting; the
                // drop-intent path leaves it untouched.
                this.getChameleonRoot().preventChangeModeOnResume = true;
                this.onItemInfo();
            } else if (do_app_uninstall) {
                this.getChameleonRoot().preventChangeModeOnResume = true;
                this.onItemDelete();
            } else if (this.getItem().hasDropIntent()) {
                LaunchableCatalogue.get().launchForResult(this.getItem().getDropIntent(), this.getItem().getDropIntentRequestCode());
            }
        }


        // Runs even when there is no drop result: dropping at the HERE destination discards the
        // item.
        if (this.getDropDestination() == DefaultAnimatedDragDropInteraction.DropDestination.HERE) {
            this.onItemDiscard();
        }
    }

    /**
     * Only LaunchableShortcutInstance items are destroyed; any other item is just logged and left
     * as it is.
     */
    protected void onItemDiscard() {
        Log.d("discard", "Drag Drop Discard");

        if (this.getItem() instanceof LaunchableShortcutInstance) {
            LaunchableShortcutInstance inst = (LaunchableShortcutInstance) this.getItem();
            inst.destroy();
        }
    }

    /**
     * Assumes the item is a LaunchableApp; it is reached only after onDropResult has checked that.
     */
    protected void onItemInfo() {
        LaunchableApp app = (LaunchableApp) this.getItem();
        Log.d("test", "App Info:" + app);
        LaunchableCatalogue.get().launchAppInfo(app);
    }

    /**
     * Apps dragged from a widget icon grid or a shelf, and shortcut instances, are only discarded,
     * while other apps are uninstalled. A parent folder needs confirmation first, and any other
     * item falls to onItemDiscard.
     */
    protected void onItemDelete() {

        if (this.getItem() instanceof LaunchableApp) {

            if (this.getDragSource() instanceof AppLauncherWidgetLayout.AppLauncherWidgetIconGrid || this.getDragSource() instanceof LaunchableAppShelfView) {
                this.onItemDiscard();
            } else if (this.getItem() instanceof LaunchableShortcutInstance) {
                this.onItemDiscard();
            } else {
                LaunchableApp app = (LaunchableApp) this.getItem();
                LaunchableCatalogue.get().uninstallApp(app);
            }

        } else if (this.getItem() instanceof LaunchableFolder) {
            LaunchableFolder folder = (LaunchableFolder) this.getItem();

            // Parent folders get the linked-folder confirmation dialog; other folders are
            // discarded straight away.
            if (folder.isParent()) {
                this.promptLinkedFolderDelete(folder);
            } else {
                this.onItemDiscard();
            }
        } else {
            this.onItemDiscard();
        }
    }


    /**
     * Folder waiting on the dialog's answer: cancel clears it and the delete button passes it to
     * removeFolder. A newer prompt overwrites it.
     */
    private LaunchableFolder folder_to_delete;

    private void promptLinkedFolderDelete(LaunchableFolder folder) {
        folder_to_delete = folder;


        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
        alert.setTitle(Resources.getString(getContext(), R.string.delete_linkedfolder_title));
        alert.setMessage(Resources.getString(getContext(), R.string.delete_linkedfolder_message));
        alert.setNegativeButton(Resources.getString(getContext(), R.string.cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                //cancel
                folder_to_delete = null;
                return;
            }

        });

        alert.setPositiveButton(Resources.getString(getContext(), R.string.delete), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                //delete
                LaunchableCatalogue.get().removeFolder(folder_to_delete, true);
            }

        });

        alert.show();
    }
}
