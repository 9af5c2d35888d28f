/*
 * An app entry for a shortcut provider, with no launch intent of its own. Dropping it sends
 * ACTION_CREATE_SHORTCUT to its component under REQUESTCODE_CREATE_SHORTCUT. Meanwhile a temporary
 * LaunchableShortcutInstance, carrying this entry's label and icon, is placed on the grid and
 * stored as the catalogue's pending shortcut instance.
 */
package com.garvivex.android.chameleon.launchable;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.garvivex.android.chameleon.views.drawer.IconGrid;

public class LaunchableShortcut extends LaunchableApp {

    /**
     * The request code returned by getDropIntentRequestCode for the create-shortcut intent.
     */
    public static final int REQUESTCODE_CREATE_SHORTCUT     = 702054;

    public LaunchableShortcut() {}

    public LaunchableShortcut(ResolveInfo a_info, PackageManager packageManager) {
        super(a_info, packageManager);
    }

    @Override
    public boolean hasLaunchIntent() {
        return false;
    }

    @Override
    public Intent getLaunchIntent() {
        return null;
    }

    @Override
    public boolean hasDropIntent() {
        return true;
    }

    @Override
    public Intent getDropIntent() {
        final Intent intent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
        intent.setComponent(getComponentName());
        return intent;
    }

    @Override
    public IconGrid.ListItem getDropAs() {
        // The placeholder gets a fresh local id from initAsTemp and copies this entry's label and
        // icon bitmap.
        final LaunchableShortcutInstance shortcut_instance = new LaunchableShortcutInstance();
        shortcut_instance.initAsTemp(getLabel(), this.icon.getBitmap());
        LaunchableCatalogue.get().setPendingShortcutInstance(shortcut_instance);
        return shortcut_instance;
    }

    @Override
    public int getDropIntentRequestCode() {
        return REQUESTCODE_CREATE_SHORTCUT;
    }

}
