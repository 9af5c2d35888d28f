/*
 * A shortcut placed in the launcher that keeps its own name, icon and launch intent instead of
 * reading them from an installed package. It starts either as a temporary placeholder (initAsTemp,
 * with a fresh local GUID) or as an id only, and initWith fills it in, notifies listeners and
 * persists it. Persistence marshals a Bundle through a Parcel into the model folder's
 * "shortcutinstance" directory as <id>.dat. readFromDisk reverses this, and destroy deletes the
 * file. Scaled icons go through the inherited bitmap cache, and state listeners are told about
 * initWith and cancelAndRemove.
 */
package com.garvivex.android.chameleon.launchable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.model.ShortcutInstance;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.utils.ChameleonGUID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class LaunchableShortcutInstance extends LaunchableApp implements IconGrid.StateChangeableListItem {

    /**
     * The last Context passed to initWith, saveToDisk or readFromDisk. destroy needs it to delete
     * the file, so an instance that never received a context leaves its file in place.
     */
    private Context context;
    private String name = "";
    /**
     * A Bitmap field that hides LaunchableApp's icon field inside this class. Every method here,
     * including getSizedIcon, reads this field.
     */
    private Bitmap icon;
    private Intent launch_intent;
    /**
     * The id names the .dat file, so two instances with the same id read and write the same file.
     */
    public String id = "";
    private boolean istemp = true;
    /**
     * Created lazily by addStateChangeListener. Null means no listener has ever been added.
     */
    private ArrayList<IconGrid.StateChangeableListItemListener> state_change_listeners;
    private boolean iscancelled = false;

    /**
     * mkdir creates only the last directory level and its result is ignored. The File is returned
     * whether it was just created, already existed, or could not be made.
     */
    public static File getShortcutInstanceModelFolder(Context context) {
        final File model_dir = Model.getModelFolder(context);
        final File shortcutinst_dir = new File(model_dir, "shortcutinstance");
        shortcutinst_dir.mkdir();
        return shortcutinst_dir;
    }

    public LaunchableShortcutInstance() {}

    public LaunchableShortcutInstance(ShortcutInstance shortcutinst) {
        this.id = shortcutinst.id;
    }

    public LaunchableShortcutInstance(String id) {
        this.id = id;
    }

    /**
     * Only sets fields; it neither touches the disk nor notifies listeners. The new GUID gives the
     * placeholder its own file name if it is saved later.
     */
    public void initAsTemp(String name, Bitmap icon) {
        istemp = true;
        this.id = ChameleonGUID.generateLocalGUID();
        this.name = name;
        this.icon = icon;
    }

    /**
     * An explicit bitmap wins over iconResource. If neither is given, the previous icon is kept.
     * After updating the fields, the instance notifies listeners, saves itself and reads itself
     * straight back, so its fields match what was stored.
     */
    public void initWith(Context context, String name, Intent intent, Intent.ShortcutIconResource iconResource, Bitmap icon) {
        istemp = false;
        this.context = context;
        this.name = name;

        // The cached scaled copies are cleared before the icon changes, so getSizedIcon cannot
        // return a copy of the old icon.
        if(icon != null) {
            clearCachedBitmaps();
            this.icon = icon;
        } else if(iconResource != null) {
            try {
                clearCachedBitmaps();
                // The icon is loaded through the other app's package context. getIdentifier with a
                // null type and package needs the fully qualified resourceName that
                // ShortcutIconResource carries. Any failure is printed and the icon is left
                // unchanged, though the cache has already been cleared.
                Context otherAppContext = context.getApplicationContext().createPackageContext(iconResource.packageName, Context.CONTEXT_IGNORE_SECURITY);
                this.icon = Resources.getBitmap(otherAppContext, otherAppContext.getResources().getIdentifier(iconResource.resourceName, null, null));
            } catch(Exception e) {
                e.printStackTrace();
            }
        }

        launch_intent = intent;

        dispatchOnApplicationIconUpdated();

        if(state_change_listeners != null) {
            dispatchOnStateChanged();
        }

        saveToDisk(context);
        readFromDisk(context);

    }

    public void saveToDisk(Context context) {

        this.context = context;
        final Bundle bundle = new Bundle();

        // The keys are the platform's shortcut extra names. A missing intent or icon is simply
        // omitted, and readFromDisk then keeps the current field.
        bundle.putString("android.intent.extra.shortcut.NAME", name);
        if(launch_intent != null)
          bundle.putParcelable("android.intent.extra.shortcut.INTENT", launch_intent);
        if(icon != null)
          bundle.putParcelable("android.intent.extra.shortcut.ICON", icon);

        final File shortcutinst_dir = getShortcutInstanceModelFolder(context);
        final File shortcutfile = new File(shortcutinst_dir, id + ".dat");

        try {

            shortcutfile.createNewFile();
            final FileOutputStream fOut = new FileOutputStream(shortcutfile);
            // The finally block recycles the Parcel and closes the stream even if writing fails.
            // Exceptions are printed and swallowed, so callers never learn that a save failed.
            Parcel p = Parcel.obtain();
            try {
                bundle.writeToParcel(p, 0);
                fOut.write(p.marshall());
            } finally {
                p.recycle();
                fOut.close();
            }

        } catch(Exception e) {
            e.printStackTrace();
        }

    }

    public void readFromDisk(Context context) {

        this.context = context;
        final File shortcutinst_dir = getShortcutInstanceModelFolder(context);
        final File shortcutfile = new File(shortcutinst_dir, id + ".dat");

        if(shortcutfile.exists()) {

            Bundle bundle = null;
            try {

                final FileInputStream fIn = new FileInputStream(shortcutfile);
                // The buffer is sized from the file length, and the whole file is read with a
                // single read call.
                final byte[] fileContent = new byte[(int) shortcutfile.length()];
                try {
                    fIn.read(fileContent);
                } finally {
                    fIn.close();
                }
                final Parcel p = Parcel.obtain();
                p.unmarshall(fileContent, 0, fileContent.length);
                // unmarshall leaves the data position at the end, so it is rewound here; without
                // this, readBundle would read nothing.
                p.setDataPosition(0);
                bundle = p.readBundle();
                p.recycle();

            } catch(Exception e) {
                e.printStackTrace();
            }

            if(bundle != null) {

                final String i_name = bundle.getString("android.intent.extra.shortcut.NAME");
                final Intent i_launch_intent = bundle.getParcelable("android.intent.extra.shortcut.INTENT");
                final Bitmap i_icon = bundle.getParcelable("android.intent.extra.shortcut.ICON");

                // Only non-null values overwrite the fields, so a key missing from the file keeps
                // the current value.
                if(i_name != null)
                    this.name = i_name;
                if(i_launch_intent != null)
                    this.launch_intent = i_launch_intent;
                if(i_icon != null)
                    this.icon = i_icon;

            }

        }

    }

    public void clearFromDisk(Context context) {

        Log.d("ShortCut","LaunchableShortcutInstance.clearFromDisk");
        final File shortcutinst_dir = getShortcutInstanceModelFolder(context);
        final File shortcutfile = new File(shortcutinst_dir, id + ".dat");

        if(shortcutfile.exists()) {
            shortcutfile.delete();
        }

    }

    @Override
    public Bitmap getSizedIcon(Context context, int width, int height, boolean usecache) {

        final Bitmap icon = this.icon;
        // On a cache miss, the icon is scaled with filtering to exactly the requested width and
        // height and added to the cache. With no icon, null is returned.
        Bitmap c_icon = getCachedIcon(width, height);

        if(c_icon == null && this.icon != null) {

            c_icon = Bitmap.createScaledBitmap(this.icon, width, height, true);
            addCachedBitmap(c_icon);

        }

        return c_icon;
    }

    @Override
    public String getLabel() {
        return name;
    }

    @Override
    public void destroy() {
        super.destroy();
        // The file is deleted only if a context was stored earlier.
        if(context != null)
            clearFromDisk(context);
    }

    @Override
    public JSONObject toJSON() {
        return ShortcutInstance.toJSON(this);
    }

    /**
     * Returns the model object, not an instance of this class. The constructor that takes a
     * ShortcutInstance copies only its id, so name, icon and intent must come from readFromDisk.
     */
    public static ShortcutInstance fromJSON2(JSONObject json) {
        return ShortcutInstance.fromJSON(json);
    }

    @Override
    public IconGrid.ListItem getDropAs() {
        return this;
    }

    @Override
    public boolean hasDropIntent() {
        return false;
    }

    @Override
    public Intent getDropIntent() {
        return null;
    }

    /**
     * Returns -1 because no drop intent is ever sent.
     */
    @Override
    public int getDropIntentRequestCode() {
        return -1;
    }

    @Override
    public boolean hasLaunchIntent() {
        return launch_intent != null;
    }

    @Override
    public Intent getLaunchIntent() {
        return launch_intent;
    }

    /**
     * These overloads always return false, so a shortcut instance never matches an activity or
     * another app entry.
     */
    @Override
    public boolean equals(ActivityInfo a_info) {
        return false;
    }

    @Override
    public boolean equals(LaunchableApp launchable_app) {
        return false;
    }

    @Override
    public void addStateChangeListener(IconGrid.StateChangeableListItemListener value) {
        if(state_change_listeners == null)
            state_change_listeners = new ArrayList<>();
        // Duplicate listeners, as judged by equals, are ignored.
        if(!state_change_listeners.contains(value))
           state_change_listeners.add(value);
    }

    @Override
    public void removeStateChangeListener(IconGrid.StateChangeableListItemListener value) {

        if(state_change_listeners != null && state_change_listeners.contains(value))
            state_change_listeners.remove(value);

    }

    protected void dispatchOnStateChanged() {

        if(state_change_listeners != null) {
            try {
                // The listener list is copied before the loop, so a listener that removes itself
                // during the callback does not break the iteration. Because the catch is outside
                // the loop, an exception from one listener skips all the remaining ones.
                final ArrayList<IconGrid.StateChangeableListItemListener> ls = new ArrayList<IconGrid.StateChangeableListItemListener>(state_change_listeners);
                for(IconGrid.StateChangeableListItemListener listener : ls) {
                    listener.onStateChanged(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public boolean isCancelled(){
        return iscancelled;
    }

    /**
     * This only sets the cancelled flag and notifies listeners; the file and the listener list are
     * left as they are.
     */
    public void cancelAndRemove() {
        Log.d("ShortcutInstance","ShortcutInstance:cancelAndRemove");
        iscancelled = true;
        dispatchOnStateChanged();
    }
}
