/*
 * Batches model change notifications into delayed XML saves. Every user, dashboard, widget and
 * wallpaper change callback calls doDelayedSave, which marks the model dirty and restarts a
 * five-second timer on a lazily created Handler. When that timer fires, or when Model_onSave is
 * called directly, doActualSave cancels any pending timer. It then hands off to the inherited XML
 * write, but only if something changed since the last save. The dirty flag and the timer are the
 * shared state, so a burst of changes leads to a single write.
 */
package com.garvivex.android.chameleon.model.io;

import android.os.Handler;
import android.util.Log;

import com.garvivex.android.chameleon.model.AppFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Model;
import com.garvivex.android.chameleon.model.Modelable;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.chameleon.model.Wallpaper;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.model.WidgetInstanceLayout;

import java.util.ArrayList;

public class XMLDeltaModelIO extends XMLModelIO implements DeltaModelIO
{

    /**
     * This is separate from the superclass's private handler; it is created on first use in
     * cancelDelayedSave and is never cleared in this class.
     */
    private Handler handler;

    /**
     * Every change callback sets this, and it is cleared only after a write has been handed to the
     * superclass; it is what lets an explicit save with no pending changes do nothing.
     */
    private boolean model_dirty = false;

    public XMLDeltaModelIO()
    {
        super();
    }

    public XMLDeltaModelIO(Model model)
    {
        super(model);
    }

    /**
     * Cancelling before writing stops the pending timer from firing a second, redundant save right
     * after an explicit one. The flag is cleared after super.Model_onSave returns, and that call
     * only starts the write, so a later change marks the model dirty again and schedules another
     * save.
     */
    private void doActualSave()
    {
        if (model_dirty)
        {
            Log.d("test", "XMLDeltaModelIO.Model_onSave:");
            cancelDelayedSave();
            super.Model_onSave();
            model_dirty = false;
        }
    }

    /**
     * This is the only place the handler is created, so doDelayedSave relies on calling it first.
     * new Handler() binds to the calling thread's Looper, so the first call must come from a
     * thread that has one, and the timer then runs on that thread.
     */
    private void cancelDelayedSave()
    {
        if (handler == null)
        {
            handler = new Handler();
        }
        handler.removeCallbacks(delay_save_runnable);
    }

    /**
     * Debounce: each change removes the pending runnable and posts it again, so the save runs five
     * seconds after the last change. For changes at 0 s, 3 s and 4 s, the write happens once, at 9
     * s.
     */
    private void doDelayedSave()
    {
        model_dirty = true;
        cancelDelayedSave();
        handler.postDelayed(delay_save_runnable, 5000);
    }

    /**
     * Explicit saves go through the dirty check, so when nothing changed since the last save
     * nothing is written.
     */
    @Override
    public void Model_onSave()
    {
        doActualSave();
    }

    /**
     * Switching the current user does not by itself schedule a save.
     */
    @Override
    public void Model_onSetCurrentUser(User user)
    {
    }

    @Override
    public void User_onSave(User user)
    {
        doDelayedSave();
    }

    @Override
    public void User_onAddDashboard(User user, Dashboard dashboard)
    {
        doDelayedSave();
    }

    @Override
    public void User_onRemoveDashboard(User user, Dashboard dashboard)
    {
        doDelayedSave();
    }

    @Override
    public void User_onSetDashboards(User user,
                                     ArrayList<Dashboard> previous_dashboards,
                                     ArrayList<Dashboard> new_dashboards)
    {
        doDelayedSave();
    }

    @Override
    public void User_onAddLinkedFolder(User user, AppFolder folder)
    {
        doDelayedSave();
    }

    @Override
    public void User_onRemoveLinkedFolder(User user, AppFolder folder)
    {
        doDelayedSave();
    }

    @Override
    public void User_onSetLinkedFolders(User user,
                                        ArrayList<AppFolder> previous_folders,
                                        ArrayList<AppFolder> new_folders)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onSave(Dashboard dashboard)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onSetWallpaper(Dashboard dashboard, Wallpaper wallpaper)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onAddWidget(Dashboard dashboard,
                                      WidgetInstance widget)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onRemoveWidget(Dashboard dashboard,
                                         WidgetInstance widget)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onSetWidgets(
            Dashboard dashboard,
            ArrayList<WidgetInstance> previous_widgets,
            ArrayList<WidgetInstance> new_widgets)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onAddRule(Dashboard dashboard, Rule rule)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onRemoveRule(Dashboard dashboard, Rule rule)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onSetRules(Dashboard dashboard,
                                     ArrayList<Rule> prev_rules,
                                     ArrayList<Rule> new_rules)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onRuleOrderChanged(Dashboard dashboard,
                                             ArrayList<Rule> new_rules)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onAddAppTray(Dashboard dashboard, Modelable item)
    {

        Log.d("test", "XMLDeltaModelIO.Dashboard_onAddAppTray:");
        doDelayedSave();
    }

    @Override
    public void Dashboard_onUpdateFolder(Dashboard dashboard, Modelable item)
    {

        Log.d("test", "XMLDeltaModelIO.Dashboard_onUpdateFolderTray:");
        doDelayedSave();
    }

    @Override
    public void Dashboard_onRemoveAppTray(Dashboard dashboard, Modelable item)
    {

        Log.d("test", "XMLDeltaModelIO.Dashboard_onRemoveAppTray:");
        doDelayedSave();
    }

    @Override
    public void Dashboard_onSetAppTray(Dashboard dashboard,
                                       ArrayList<Modelable> prev_items,
                                       ArrayList<Modelable> new_items)
    {
        doDelayedSave();
    }

    @Override
    public void Dashboard_onAppTrayOrderChanged(Dashboard dashboard,
                                                ArrayList<Modelable> items)
    {
        doDelayedSave();
    }

    @Override
    public void WidgetInstance_onSave(WidgetInstance widget)
    {
        doDelayedSave();
    }

    @Override
    public void WidgetInstance_onSetLayout(WidgetInstance widget,
                                           WidgetInstanceLayout layout)
    {
        // The log line reads layout.x and layout.y, so the layout passed here must not be null.
        Log.d("test", "XMLDeltaModelIO.WidgetInstance_onSetLayout:" + layout.x + ":" + layout.y);
        doDelayedSave();
    }

    @Override
    public void WidgetInstanceLayout_onSave(WidgetInstance widget,
                                            WidgetInstanceLayout layout)
    {
        // Both widget and layout are dereferenced for the log line, so neither may be null.
        Log.d("test", "XMLDeltaModelIO.WidgetInstanceLayout_onSave:" + widget.getGUID() + ":" + layout.x + ":" + layout.y + ":" + layout.width + ":" + layout.height);
        doDelayedSave();
    }

    @Override
    public void Wallpaper_onSave(Wallpaper wallpaper)
    {
        doDelayedSave();
    }

    /**
     * This is a field initializer, so it exists before either constructor body runs.
     * removeCallbacks matches on this same instance, which is why one shared runnable is reposted
     * rather than a new one per change.
     */
    private Runnable delay_save_runnable = new Runnable()
    {
        @Override
        public void run()
        {
            doActualSave();
        }
    };


}
