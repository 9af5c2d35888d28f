/*
 * Builds a test screen of contextualization views in two weighted rows and starts a
 * contextualization service through ChameleonServiceUtils. onCreate puts location, schedule and
 * wifi views in the top row and a log view beside a controls view in the bottom row, and points
 * the other views at the log view. It then loads the utilities, then adds, starts and listens to
 * the service, then sends the service an init message. onDestroy unhooks and unloads the utilities
 * and removes the views. The log view is also exposed through a static field.
 */
package com.garvivex.android.chameleon.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.garvivex.android.chameleon.contextualization.view.BaseView;
import com.garvivex.android.chameleon.contextualization.view.ContextView;
import com.garvivex.android.chameleon.contextualization.view.ControlsView;
import com.garvivex.android.chameleon.contextualization.view.IOutputView;
import com.garvivex.android.chameleon.contextualization.view.LocationView;
import com.garvivex.android.chameleon.contextualization.view.LogsView;
import com.garvivex.android.chameleon.contextualization.view.WifiView;
import com.garvivex.android.chameleon.service.client.ChameleonRunnableServiceListener;
import com.garvivex.android.chameleon.service.client.ChameleonServiceUtils;
import com.garvivex.android.utils.Arguments;

public class ChameleonTestActivity extends Activity {
	
	private LinearLayout wrapper;
	private LinearLayout top;
	private LinearLayout bottom;
	
	private BaseView location;
	private ControlsView schedule;
	private BaseView wifi;
	private LogsView logs;
	private ControlsView buttons;
	private ContextView rules;
	
	private ChameleonServiceUtils serviceUtils;
	
	/**
	 * Static, so it outlives this activity instance; onCreate sets it to the logs view and nothing
	 * in this class clears it.
	 */
	public static IOutputView contextOutputView = null;
	
	
	
	/**
	 * Reply handler passed to listen() in onCreate; each reply's dataBundle string is parsed back
	 * into Arguments, and run() does nothing.
	 */
	private ChameleonRunnableServiceListener contextualizationServiceListener = new ChameleonRunnableServiceListener() {

		@Override
		public void onServiceReply(String replyTo, String dataBundle) {
			
			Arguments args = new Arguments(dataBundle);
			
			args.getString("contextualizationLog");
			
			
		}
		
		@Override
		public void run() {
			
		}
	};
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		wrapper = new LinearLayout(getApplicationContext());
		wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		wrapper.setOrientation(LinearLayout.VERTICAL);
		
		top = new LinearLayout(getApplicationContext());
		// The wrapper's children both have MATCH_PARENT height, so the leftover space is minus one
		// full height. Each row loses half of it, so each row ends up with half of the screen.
		LinearLayout.LayoutParams wrapper_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		wrapper_params.weight = 1;
		top.setLayoutParams(wrapper_params);
		top.setOrientation(LinearLayout.HORIZONTAL);
		wrapper.addView(top);
		
		bottom = new LinearLayout(getApplicationContext());
		wrapper_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		wrapper_params.weight = 1;
		bottom.setLayoutParams(wrapper_params);
		bottom.setOrientation(LinearLayout.HORIZONTAL);
		wrapper.addView(bottom);

		// One weight-1 params object is shared by all three top views, so each gets a third of the
		// row; changing this object changes all three.
		LinearLayout.LayoutParams top_params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		top_params.weight = 1;
		location = new LocationView(this.getApplicationContext());
		location.setLayoutParams(top_params);
		top.addView(location);
		
		schedule = new ControlsView(this.getApplicationContext());
		schedule.setLayoutParams(top_params);
		top.addView(schedule);
		
		wifi = new WifiView(this.getApplicationContext());
		wifi.setLayoutParams(top_params);
		top.addView(wifi);
		
		LinearLayout.LayoutParams bottom_params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// With MATCH_PARENT widths, the leftover space is minus one row width, and each view loses
		// a share in proportion to its weight. The logs view (weight 3) ends up at about 4/7 of
		// the row, and buttons (weight 4) at about 3/7.
		bottom_params.weight = 3;
		logs =  new LogsView(this.getApplicationContext());
		logs.setLayoutParams(bottom_params);
		bottom.addView(logs);
		
		// A fresh params object is needed here; changing the weight on the old one would give the
		// logs view weight 4 as well.
		bottom_params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		bottom_params.weight = 4;
		buttons = new ControlsView(this.getApplicationContext());
		buttons.setLayoutParams(bottom_params);		
	
		bottom.addView(buttons);
		// Exposed through the static field so output can reach the logs view without a reference
		// to this activity.
		contextOutputView = logs;
		
		// Location, wifi, buttons and schedule all write to the one logs view.
		location.setLogsView(logs);
		wifi.setLogsView(logs);
		buttons.setLogView(logs);
		buttons.setContextView(rules);
		schedule.setLogView(logs);
		schedule.setContextView(rules);
		
		this.setContentView(wrapper);
		
		
		serviceUtils = new ChameleonServiceUtils(this);
		serviceUtils.load();
		
		
		// The name returned by add() is the handle that start, listen and send use below.
		String service = serviceUtils.add("contextualization");
		serviceUtils.start(service);
		serviceUtils.listen(service, contextualizationServiceListener);
		
		// The init payload is an Arguments bundle turned into a string with toString(); the reply
		// handler above rebuilds Arguments from a string the same way.
		Arguments initArguments = new Arguments();
		initArguments.add("whatever", "some data for the service");
		
		serviceUtils.send(service, "contextualizationInit", initArguments.toString());
		
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		Log.d("SERVICE","onPause()");
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		Log.d("SERVICE","onDestroy()");
		// serviceUtils stays null if onCreate stopped before creating it. Otherwise the service is
		// unhooked before the utilities are unloaded, the reverse of the load-then-listen order in
		// onCreate.
		if(serviceUtils != null){
			serviceUtils.unhook();
			serviceUtils.unload();			
		}
		// Clears the view tree built in onCreate.
		wrapper.removeAllViews();
	}
	
}
