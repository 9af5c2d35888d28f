/*
 * Lets the user pick a Wi-Fi network for the selected wifi rule from a grid of candidate names.
 * Each activation change rebuilds the candidate list: the rule's saved SSID comes first, then scan
 * results, then networks configured on the device, with duplicates by name removed. Tapping a
 * network stores its SSID in the rule, requests apply and navigates back to the rules panel. For
 * this reason the window offers only Cancel.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.AttributeSet;
import android.util.Log;

import com.velretia.R;
import com.garvivex.android.chameleon.Resources;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView.EditView;
import com.garvivex.android.chameleon.contextualization.view.ContextOverlayWindowView.WindowButton;
import com.garvivex.android.chameleon.model.Rule;
import com.garvivex.android.chameleon.model.RuleDataNetwork;
import com.garvivex.android.chameleon.model.RuleType;
import com.garvivex.android.chameleon.views.drawer.IconGrid;
import com.garvivex.android.utils.LayoutParamUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ContextNetworkEditView extends ContextEditView {
	
	public static final String TAG = "ChameleonDebug.ContextWiFiEditView";
	private static final String default_title = Resources.getString(Resources.getContext(),R.string.context_add_wifi_network);
	
	private NetworksIconGrid grid_view;
	/**
	 * Candidate networks, one per distinct SSID, rebuilt on each activation change and handed to
	 * the grid.
	 */
	private ArrayList<Network> networks;
	
	public ContextNetworkEditView(Context context) {
        super(context);
        setTitle(default_title);
    }

    public ContextNetworkEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTitle(default_title);
    }

    public ContextNetworkEditView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTitle(default_title);
    }
	
	@Override
	protected void handleViewActivatedChanged() {
		// Runs on activation and on deactivation, and once from the base constructor. The networks
		// field has no initializer, so the list built then is kept.
		Log.d(TAG,"handleViewActivatedChanged:" + getViewActivated());
		updateNetworks();
	}
	
	@Override
	protected void initLayout() {
		super.initLayout();
		
		grid_view = new NetworksIconGrid(getContext());
		grid_view.setLayoutParams(LayoutParamUtils.matchParent());
		grid_view.setListener(new NetworksIconGrid.Listener() {
            @Override
            public void onNetworkSelect(Network network, boolean delete) {
                // A tap writes the SSID into the selected wifi rule, retitles the rule and
                // requests apply. Without a wifi rule nothing is stored, but the view still
                // returns to the rules panel.
                RuleDataNetwork ruledata = getRuleDataNetwork();
                if(ruledata != null) {
                    ruledata.setSSID(network.SSID);
                    ruledata.decorateRuleTitle(getSelectedRule());
                    dispatchRequestApplyCurrentRule();
                }
                goToView(EditView.RULES);
            }
        });
		addView(grid_view);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		
		// All four edges are inset by the content padding, and the grid starts right under the
		// title strip.
		l += ContextOverlayWindowView.CONTENT_PADDING;
		t += ContextOverlayWindowView.CONTENT_PADDING;
		r -= ContextOverlayWindowView.CONTENT_PADDING;
		b -= ContextOverlayWindowView.CONTENT_PADDING;
		
		super.onLayout(changed, l, t, r, b);
		
		if(grid_view!=null) grid_view.layout(l,t + TITLE_HEIGHT,r,b);
		
	}
	
	@Override
	protected void onDestroy() {
		removeAllViews();
		if(grid_view!=null) {
			grid_view.destroy();
			grid_view = null;
		}
		
		if(networks != null) networks.clear();
		networks = null;
		super.onDestroy();
	}
	
	private RuleDataNetwork getRuleDataNetwork() {
		RuleDataNetwork r = null;
		Rule sel_rule = getSelectedRule();
		if(sel_rule != null && sel_rule.isType("wifi")) {
			r = (RuleDataNetwork) sel_rule.getData();
		}
		return r;
	}
	
	private void updateNetworks() {
		if(networks ==null) networks = new ArrayList<Network>();
		networks.clear();
		
		RuleDataNetwork rule_data = getRuleDataNetwork();
		// The saved SSID of an existing rule is added first, so it leads the grid and any later
		// entry with the same name is dropped. Because the list is rebuilt only on activation
		// changes, the rule must be selected before activation for its SSID to appear.
		if(rule_data != null && rule_data.isNew() == false) {
			addPossibleNetworkToNetworks(rule_data.getSSID(),"");
		}
		
		WifiManager wifimanager = (WifiManager)getContext().getSystemService(Context.WIFI_SERVICE);
		if(wifimanager != null) {
			// Live scan results are added before the networks saved on the device. Either list may
			// be null, and a null list is skipped.
			List<ScanResult> results = wifimanager.getScanResults();
			if(results != null) {
				for (ScanResult result : results) {
					
					Log.d(TAG,"updateNetworks:scan:" + result.SSID + ":" + result.BSSID + ":" + result.level);
					addPossibleNetworkToNetworks(result.SSID,result.BSSID);
				
				}
			}
			
			List<WifiConfiguration> configured_networks = wifimanager.getConfiguredNetworks();
			if(configured_networks != null) {
				for(WifiConfiguration configured_network : configured_networks) {
					Log.d(TAG,"updateNetworks:scan:" + configured_network.SSID + ":" + configured_network.BSSID + ":");
					
					addPossibleNetworkToNetworks(configured_network.SSID,configured_network.BSSID);
				}
			}
		}
		
		
		if(grid_view != null) {
			grid_view.setListItems(networks);
		}
	}
	
	/**
	 * Double quotes are stripped, since saved configurations wrap SSIDs in them, and any SSID
	 * already present by exact, case-sensitive match is skipped. The bssid is not kept. Example:
	 * saved "Home" and scanned Home yield a single Home entry. A null SSID is ignored.
	 */
	private void addPossibleNetworkToNetworks(String ssid,String bssid) {
		if(ssid==null) return;
		ssid = ssid.replace("\"", "");
		boolean addit = true;
		for(Network network : networks) {
			if(network.SSID.contentEquals(ssid)) {
				addit = false;		
				break;
			}
		}
		if(addit) {
			networks.add(new Network(ssid));
		}
	}
	
	public class Network implements IconGrid.ListItem {
		public String SSID = "";
		public String[] BSSID;
		private Bitmap icon;
		public Network(String ssid) {
			SSID = ssid.replace("\"", "");
		}
		
		public Bitmap getSizedIcon(Context context,int size_w,int size_h) {
			// The icon is built once, from the wifi rule type with this label, at the size of the
			// first request. Later calls return that same bitmap whatever size they ask for,
			// including calls through the four-argument form.
			if(icon==null) {
				icon = RuleType.getTypeByName("wifi").getIconForRule(context,getLabel(),size_w,size_h);
			}
			return icon;
		}
		
		@Override
		public Bitmap getSizedIcon(Context context,int width, int height, boolean usecache) {
			return getSizedIcon(context,width,height);
		}
		
		@Override
		public String getLabel() {
			return SSID;
		}
		
		@Override
		public JSONObject toJSON() {
			return null;
		}
		
		public boolean getEnabled() {
			return true;
		}
		
		public void destroy() {
		    icon = null;
		}
		
	}
	
	@Override
	protected void handleSelectedRuleChanged() {
	    Rule sel_rule = getSelectedRule();
        String title = default_title;
        // Any real rule gets the select-network title without its label; otherwise the default add
        // title is used.
        if(sel_rule != null && !sel_rule.isNone()) {
            String editString = Resources.getString(getContext(),R.string.context_select_wifi);
            title = editString;
        }
        setTitle(title);
	}
	
	@Override
	public WindowButton[] getWindowButtons() {
		return new WindowButton[] {
		        WindowButton.getButtonForType(WindowButton.Type.CANCEL)
		};
	}
	
	@Override
	public void destroy() {
	    super.destroy();
	    if(grid_view != null) {
	        grid_view.destroy();
	        grid_view = null;
	    }
	    
	    if(networks != null) {
	        for(Network network : networks) {
	            network.destroy();
	        }
	        networks.clear();
	        networks = null;
	    }
	}
	


}
