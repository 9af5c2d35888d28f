/*
 * Holds a user's dashboards and linked folders in lists and forwards each change to a DeltaModelIO
 * when one is attached. setModelIO pushes the io down to every dashboard and folder already held.
 * The add and set methods attach the io to the new items before notifying it, while the remove
 * methods only notify. Without an io, changes stay in memory and save does nothing.
 */
package com.garvivex.android.chameleon.model;

import android.util.Log;

import com.garvivex.android.chameleon.contextualization.ContextRuleSet;
import com.garvivex.android.chameleon.model.io.DeltaModelIO;

import java.util.ArrayList;

public class User {
	public static final String TAG				= "ChameleonDebug.User";
	private DeltaModelIO io;
	
	public int id = -1;
	public String guid = "";
	public String name = "";
	
	private ArrayList<Dashboard> dashboards;
	private ArrayList<AppFolder> linkedfolders;
	
	/**
	 * Uses the id's decimal text as guid and leaves linkedfolders null, whereas the String
	 * constructor creates both lists but leaves id at -1.
	 */
	public User(int id){
		guid = String.valueOf(id);
		this.id = id;
		dashboards = new ArrayList<Dashboard>();
	}
	public User(String guid){
		this.guid = guid;
		dashboards = new ArrayList<Dashboard>();
		linkedfolders = new ArrayList<AppFolder>();
	}
	/**
	 * The null checks cover a list that a constructor never created.
	 */
	protected void setModelIO(DeltaModelIO io){
		this.io = io;
		if(dashboards != null){
			for(Dashboard dashboard:dashboards){
				dashboard.setModelIO(io);
			}
		}
		
		if(linkedfolders != null){
			for(AppFolder folder:linkedfolders){
				folder.setModelIO(io);
			}
		}
	}
	//
	// LINKED FOLDERS
	//
	public ArrayList<AppFolder> getLinkedFolders(){
		return linkedfolders;
	}
	public void addLinkedFolder(AppFolder folder) {
		Log.d(TAG, "XMLModel.addLinkedFolder to user:"+folder.getLabel());
		linkedfolders.add(folder);
		if(io != null){
			folder.setModelIO(io);
			io.User_onAddLinkedFolder(this, folder);
		}
	}
	public void removeLinkedFolder(AppFolder folder) {
		Log.d(TAG, "XMLModel.removeLinkedFolder from user:"+folder.getLabel());
		linkedfolders.remove(folder);
		if(io != null){
			io.User_onRemoveLinkedFolder(this, folder);
		}
	}
	
	/**
	 * Stores the caller's list itself, not a copy, and passes both the old and the new list to io;
	 * with an io attached, a null list throws in the loop.
	 */
	public void setLinkedFolders(ArrayList<AppFolder> folders){
		ArrayList<AppFolder> prev_folders = linkedfolders;
		
		this.linkedfolders = folders;
		
		if(io != null){
			for(AppFolder folder:folders){
				folder.setModelIO(io);
			}
			io.User_onSetLinkedFolders(this, prev_folders, folders);
		}
	}
	
	
	//
	// DASHBOARDS
	//
	public ArrayList<Dashboard> getDashboards(){
		return dashboards;
	}
	public void addDashboard(Dashboard dashboard) {
		dashboards.add(dashboard);
		if(io != null){
			dashboard.setModelIO(io);
			io.User_onAddDashboard(this, dashboard);
		}
	}
	public void removeDashboard(Dashboard dashboard) {
		dashboards.remove(dashboard);
		if(io != null){
			io.User_onRemoveDashboard(this, dashboard);
		}
	}
	
	/**
	 * Follows the same store-then-notify pattern as setLinkedFolders.
	 */
	public void setDashboards(ArrayList<Dashboard> dashboards){
		ArrayList<Dashboard> prev_dashboards = this.dashboards;
		
		this.dashboards = dashboards;
		
		if(io != null){
			for(Dashboard dashboard:dashboards){
				dashboard.setModelIO(io);
			}
			io.User_onSetDashboards(this, prev_dashboards, dashboards);
		}
	}
	
	//
	// CONTEXT RULES
	//
	public ArrayList<ContextRuleSet> getContextRuleSets(){
		// Builds a new list with one rule set per dashboard, in dashboard order.
		ArrayList<ContextRuleSet> r = new ArrayList<ContextRuleSet>();
		for(Dashboard dashboard:dashboards){
			r.add(dashboard.getContextRuleSet());
		}
		return r;
	}
	
	public void save(){
		if(io != null){
			io.User_onSave(this);
		}
	}
}
