/*
 * A location sensor panel. It lists every provider from LocationManager as a radio button next to
 * a 1 to 30 minute picker, and logs each listener event with a "[Location]" prefix. Picking a
 * provider, or letting a picker change settle, leads to updateSensor, which replaces the single
 * registration of locationListener. Updates start only after the first updateSensor call;
 * onAttachedToWindow registers again only if that call has happened, and onDetachedFromWindow
 * cancels the pending picker task and removes the updates.
 */
package com.garvivex.android.chameleon.contextualization.view;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Location sensor control
 */
public class LocationView extends BaseView{
    
    private TextView title;
    private NumberPicker frequencyPicker;
    private TextView frequencyLabel;
    private Handler handler;
    private LocationManager locationManager;
    private RadioGroup providersGroup;
    private LinearLayout topLayout;
    /**
     * Holds the provider name in lowercase. It starts as "passive" when that provider is listed
     * and stays null otherwise until a button is checked.
     */
    private String activeLocationProvider;
    
    public LocationView(Context context) {
        super(context);
        init();
    }
    
    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public LocationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    private void init(){
        
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.rgb(100,100,100));
        setPadding(5,0,5,5);
        
        // Created on the thread that builds the view, so the debounced picker task runs on that
        // thread's looper.
        handler = new Handler();
        
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        
        title = new TextView(getContext());
        title.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        title.setGravity(Gravity.CENTER);
        title.setTextSize(28);
        title.setText("Location Provider:");
        addView(title);
        
        topLayout = new LinearLayout(getContext());
        topLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        topLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(topLayout);
        
        providersGroup = new RadioGroup(getContext());
        
        LinearLayout.LayoutParams providersLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        providersLayoutParams.weight = 1f;
        providersGroup.setLayoutParams(providersLayoutParams);
        
        topLayout.addView(providersGroup);
        
        List<String> providers = locationManager.getAllProviders();
        
        for (int n = 0; n < providers.size(); ++n) {
            
            RadioButton button = new RadioButton(getContext());
            
            String currentProvider = providers.get(n);
            
            if(currentProvider.equals("passive")){
                button.setSelected(true);
                activeLocationProvider = currentProvider;
                log("Selected '"+activeLocationProvider+"' method");
            }
            
            // The first letter is capitalised for display, so "gps" is shown as "Gps". The
            // listener lowercases the label back, so only provider names that are already all
            // lowercase survive the round trip. substring(0,1) would throw on an empty name.
            currentProvider = currentProvider.substring(0,1).toUpperCase() + currentProvider.substring(1);
            button.setText(currentProvider);
            
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if(isChecked){
                        // Reads the displayed, capitalised label, which is why it is lowercased
                        // before it is stored.
                        String selectedProvider = (String)buttonView.getText();
                        log("Selected '"+selectedProvider+"' method");
                        
                        activeLocationProvider = selectedProvider.toLowerCase();
                        
                        
                        updateSensor();
                    }
                }
            });
            
            providersGroup.addView(button);
        }
        
        frequencyLabel = new TextView(getContext());
        frequencyLabel.setTextColor(Color.WHITE);
        frequencyLabel.setText("Mins between updates");
        frequencyLabel.setGravity(Gravity.RIGHT);
        frequencyLabel.setPadding(0, 0, 25, 0);
        addView(frequencyLabel);
        
        frequencyPicker = new NumberPicker(getContext());
        LinearLayout.LayoutParams frequencyLayoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        frequencyLayoutParams.weight = 1f;
        frequencyPicker.setLayoutParams(frequencyLayoutParams);
        // The picker counts minutes, from 1 to 30. updateSensor turns this into milliseconds.
        frequencyPicker.setMinValue(1);
        frequencyPicker.setMaxValue(30);
        
        frequencyPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                
                delay = newVal;
                
                // Debounces the picker: each change cancels any pending update and schedules a new
                // one a second later. Scrolling from 1 to 10 therefore registers again only once,
                // after a second of rest.
                handler.removeCallbacks(updateFrequencyRunnable);
                handler.postDelayed(updateFrequencyRunnable, 1000);
            }
        });
        // Setting a value from code does not call the change listener, so this leaves delay at its
        // field value of 1 and requests nothing.
        frequencyPicker.setValue(1);
        topLayout.addView(frequencyPicker);
        
        // Keeps the picker's text field and the radio buttons from taking focus.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    }
    
    /**
     * Only logs what it receives. Fixes are not stored or passed on.
     */
    protected LocationListener locationListener = new LocationListener(){

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            log("onStatusChanged: "+provider+" -> "+status);
        }
        
        @Override
        public void onProviderEnabled(String provider) {
            log("onProviderEnabled: "+provider);
        }
        
        @Override
        public void onProviderDisabled(String provider) {
            log("onProviderDisabled: "+provider);
        }
        
        @Override
        public void onLocationChanged(Location location) {
            
            log("onLocationChanged: "+location.getLatitude()+", "+location.getLongitude());
            
        }
    };
    
    /**
     * In minutes, and kept equal to the picker's value by its change listener.
     */
    private int delay = 1;
    /**
     * Set by the first updateSensor, so reattaching resumes updates only if they had been started.
     */
    private boolean sensorRequested;
    protected Runnable updateFrequencyRunnable = new Runnable(){
        
        @Override
        public void run() {
            
            log("Delay changed to "+delay+" minutes");
            
            updateSensor();
        }
        
    };
    
    protected void updateSensor(){
        // Removing first keeps exactly one registration of the listener, whatever provider or
        // delay it had before.
        locationManager.removeUpdates(locationListener);
        // minTime is in milliseconds: a delay of 5 minutes becomes 300000. Distance is 0, so updates are not
        // filtered by movement.
        locationManager.requestLocationUpdates(activeLocationProvider, delay * 60 * 1000, 0f, locationListener);
        sensorRequested = true;
    }
    
    protected Runnable updateSensorRunnable = new Runnable(){
        
        @Override
        public void run() {
            updateSensor();
        }
        
    };
    
    
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching removed the updates, so they are requested again here with the current
        // provider and delay.
        if(sensorRequested){
            updateSensor();
        }
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // Cancels a pending picker update so that it cannot register again once the view is off
        // the window.
        handler.removeCallbacks(updateFrequencyRunnable);
        locationManager.removeUpdates(locationListener);
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void log(String text) {
        // Adds a "[Location]" tag to each message before the base class handles it.
        super.log("[Location] "+text);
    }
    
}
