/*
 * Extends the load and save contract with fine-grained change callbacks, one for each change to
 * users, the current user, dashboards, wallpapers, widget instances and their layouts. Model
 * objects call these as they change: WidgetInstance calls WidgetInstance_onSave from save() and
 * WidgetInstance_onSetLayout from setLayout() once an io is attached. Callbacks that replace a
 * whole collection receive both the previous and the new list.
 */
package com.garvivex.android.chameleon.model.io;

import com.garvivex.android.chameleon.model.AppFolder;
import com.garvivex.android.chameleon.model.Dashboard;
import com.garvivex.android.chameleon.model.Modelable;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.User;
import com.garvivex.android.chameleon.model.Wallpaper;
import com.garvivex.android.chameleon.model.WidgetInstance;
import com.garvivex.android.chameleon.model.WidgetInstanceLayout;

import java.util.ArrayList;

public interface DeltaModelIO extends ModelIO
{
	/**
	 * User
	 */
	public void User_onSave(User user);
	public void User_onAddDashboard(User user, Dashboard dashboard);
	public void User_onRemoveDashboard(User user, Dashboard dashboard);
	public void User_onSetDashboards(User user, ArrayList<Dashboard> previous_dashboards, ArrayList<Dashboard> new_dashboards );
	public void User_onAddLinkedFolder(User user, AppFolder folder);
	public void User_onRemoveLinkedFolder(User user, AppFolder folder);
	public void User_onSetLinkedFolders(User user, ArrayList<AppFolder> prev_folders, ArrayList<AppFolder> new_folders );

	/**
	 * Model
	 */
	public void Model_onSetCurrentUser(User user);
	
	/**
	 * Dashboard
	 */
	public void Dashboard_onSave(Dashboard dashboard);
	public void Dashboard_onSetWallpaper(Dashboard dashboard, Wallpaper wallpaper);
	public void Dashboard_onAddWidget(Dashboard dashboard, WidgetInstance widget);
	public void Dashboard_onRemoveWidget(Dashboard dashboard, WidgetInstance widget);
	public void Dashboard_onSetWidgets(Dashboard dashboard, ArrayList<WidgetInstance> prev_widgets, ArrayList<WidgetInstance> new_widgets );
	public void Dashboard_onAddRule(Dashboard dashboard, Rule rule);
	public void Dashboard_onRemoveRule(Dashboard dashboard, Rule rule);
	/**
	 * Passes the whole rule list in its new order rather than a single moved rule.
	 */
	public void Dashboard_onRuleOrderChanged(Dashboard dashboard, ArrayList<Rule> new_rules);
	public void Dashboard_onSetRules(Dashboard dashboard, ArrayList<Rule> prev_rules, ArrayList<Rule> new_rules ); 
	public void Dashboard_onAddAppTray(Dashboard dashboard, Modelable item);
	public void Dashboard_onUpdateFolder(Dashboard dashboard, Modelable item);
	public void Dashboard_onRemoveAppTray(Dashboard dashboard, Modelable item);
	public void Dashboard_onSetAppTray(Dashboard dashboard, ArrayList<Modelable> prev_items, ArrayList<Modelable> new_items );
	/**
	 * Like the rule variant, it carries the full item list after reordering.
	 */
	public void Dashboard_onAppTrayOrderChanged(Dashboard dashboard, ArrayList<Modelable> items);
	
	/**
	 * Wallpaper
	 */
	public void Wallpaper_onSave(Wallpaper wallpaper);

	/**
	 * WidgetInstance
	 */
	public void WidgetInstance_onSave(WidgetInstance widget);
	/**
	 * WidgetInstance sends this after the layout has already been given this io.
	 */
	public void WidgetInstance_onSetLayout(WidgetInstance widget, WidgetInstanceLayout layout);
	
	/**
	 * WidgetInstanceLayout
	 */
	public void WidgetInstanceLayout_onSave(WidgetInstance widget, WidgetInstanceLayout layout);
	
}
