/*
 * Logging implementation of DeltaModelIO: each callback writes one fixed debug line under the
 * TestDeltaModel tag and changes no model state, which shows which change events the model sends
 * and in what order. Model_canLoad returns false and Model_onLoad loads nothing, so no user or
 * dashboard comes from here. The constructor and setModel only store the model reference.
 */
package com.garvivex.android.chameleon.model.io;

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

public class TestDeltaModel implements DeltaModelIO
{
	public static final String TAG = "TestDeltaModel";
	private Model model;

	/**
	 * Goes through setModel, so construction and later rebinding store the model the same way.
	 */
	public TestDeltaModel(Model model)
	{
		setModel(model);
	}
	
	/**
	 * Holds no resources, so teardown is only a log line.
	 */
	@Override
	public void destroy()
	{
		Log.d(TAG,"TestDeltaModel.destroy()");
	}

	@Override
	public void setModel(Model model)
	{
		this.model = model;
	}

	/**
	 * Reports that this implementation has nothing to load.
	 */
	public boolean Model_canLoad()
	{
		return false;
	}
	
	/**
	 * Only logs; no user is created and loadComplete is not signalled.
	 */
	public void Model_onLoad()
	{
		Log.d(TAG,"TestDeltaModel.Model_onLoad()");
	}

	/**
	 * Only logs; nothing is written anywhere.
	 */
	public void Model_onSave()
	{
		Log.d(TAG,"TestDeltaModel.Model_onSave()");
	}
	
	/**
	 * Receives the new current user but neither stores nor inspects it.
	 */
	@Override
	public void Model_onSetCurrentUser(User user)
	{
		Log.d(TAG,"TestDeltaModel.Model_onSetCurrentUser()");
	}

	@Override
	public void User_onSave(User user)
	{
		Log.d(TAG,"TestDeltaModel.User_onSave");
	}
	@Override
	public void User_onAddDashboard(User user, Dashboard dashboard)
	{
		Log.d(TAG,"TestDeltaModel.User_onAddDashboard");
	}
	@Override
	public void User_onRemoveDashboard(User user, Dashboard dashboard)
	{
		Log.d(TAG,"TestDeltaModel.User_onRemoveDashboard");
	}
	@Override
	public void User_onSetDashboards(User user, ArrayList<Dashboard> previous_dashboards, ArrayList<Dashboard> new_dashboards)
	{
		Log.d(TAG,"TestDeltaModel.User_onSetDashboards");
	}
	@Override
	public void User_onAddLinkedFolder(User user, AppFolder folder)
	{
		Log.d(TAG,"TestDeltaModel.User_onAddLinkedFolder");
	}
	@Override
	public void User_onRemoveLinkedFolder(User user, AppFolder folder)
	{
		Log.d(TAG,"TestDeltaModel.User_onRemoveLinkedFolder");
	}
	@Override
	public void User_onSetLinkedFolders(User user, ArrayList<AppFolder> prev_folders, ArrayList<AppFolder> new_folders)
	{
		Log.d(TAG,"TestDeltaModel.User_onSetLinkedFolders");
	}
	@Override
	public void Dashboard_onSave(Dashboard dashboard)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onSave");
	}

	@Override
	public void Dashboard_onSetWallpaper(Dashboard dashboard, Wallpaper wallpaper)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onSetWallpaper");
	}

	@Override
	public void Dashboard_onAddWidget(Dashboard dashboard, WidgetInstance widget)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onAddWidget");
	}

	@Override
	public void Dashboard_onRemoveWidget(Dashboard dashboard, WidgetInstance widget)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onRemoveWidget");
	}

	/**
	 * Both the previous and the new widget lists are ignored; only the event is logged.
	 */
	@Override
	public void Dashboard_onSetWidgets(Dashboard dashboard, ArrayList<WidgetInstance> prev_widgets, ArrayList<WidgetInstance> new_widgets)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onSetWidgets");
	}
	
	@Override
	public void Dashboard_onAddRule(Dashboard dashboard, Rule rule)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onAddRule");
	}
	@Override
	public void Dashboard_onRemoveRule(Dashboard dashboard, Rule rule)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onRemoveRule");
	}

	@Override
	public void Dashboard_onSetRules(Dashboard dashboard, ArrayList<Rule> prev_rules,ArrayList<Rule> new_rules)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onSetRules");
	}

	@Override
	public void Dashboard_onRuleOrderChanged(Dashboard dashboard, ArrayList<Rule> new_rules)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onRuleOrderChanged");
	}
	@Override
	public void Dashboard_onAddAppTray(Dashboard dashboard, Modelable item)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onAddAppTray");
	}
	@Override
	public void Dashboard_onUpdateFolder(Dashboard dashboard, Modelable item)
	{
		// The logged text reads Dashboard_onUpdateFolderTray, not the method name, so search the
		// logs for that string.
		Log.d(TAG,"TestDeltaModel.Dashboard_onUpdateFolderTray");
	}
	@Override
	public void Dashboard_onRemoveAppTray(Dashboard dashboard, Modelable item)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onRemoveAppTray");
	}
	@Override
	public void Dashboard_onSetAppTray(Dashboard dashboard, ArrayList<Modelable> prev_items, ArrayList<Modelable> new_items)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onSetAppTray");
	}
	@Override
	public void Dashboard_onAppTrayOrderChanged(Dashboard dashboard, ArrayList<Modelable> items)
	{
		Log.d(TAG,"TestDeltaModel.Dashboard_onAppTrayOrderChanged");
	}

	@Override
	public void Wallpaper_onSave(Wallpaper wallpaper)
	{
		Log.d(TAG,"TestDeltaModel.Wallpaper_onSave");
	}
	@Override
	public void WidgetInstance_onSave(WidgetInstance widget)
	{
		Log.d(TAG,"TestDeltaModel.WidgetInstance_onSave");
	}

	@Override
	public void WidgetInstance_onSetLayout(WidgetInstance widget, WidgetInstanceLayout layout)
	{
		Log.d(TAG,"TestDeltaModel.WidgetInstance_onSetLayout");
	}
	
	@Override
	public void WidgetInstanceLayout_onSave(WidgetInstance widget, WidgetInstanceLayout layout)
	{
		Log.d(TAG,"TestDeltaModel.WidgetInstanceLayout_onSave");
	}
}
