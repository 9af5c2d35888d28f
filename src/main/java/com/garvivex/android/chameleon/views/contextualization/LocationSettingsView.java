/*
 * Builds a location picker: a search row with a text field and a current-location button, above a
 * static map image of the marked point. A location can come from typed coordinates, a typed place
 * name, a device fix or setUIValues. On success, each route sets markerGeoPoint, geocodes in the
 * other direction on a background AsyncTask to fill mMarkedLocationName and the field, and
 * downloads a new map image into the MapViewLayout. Points are held as GeoPoint in microdegrees
 * and turned back into degrees for geocoding and map requests. The button icon shows whether the
 * marker matches the last device fix to about a thousandth of a degree. After destroy the view
 * fields are null, and the geocoding and image callbacks check for that before touching the UI.
 */
package com.garvivex.android.chameleon.views.contextualization;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.velretia.R;
import com.garvivex.android.chameleon.Typefaces;
import com.garvivex.android.chameleon.activities.ChameleonActivity;
import com.garvivex.android.chameleon.contextualization.view.ContextEditGPSView;
import com.garvivex.android.utils.GeoPoint;
import com.garvivex.android.utils.MyLocation;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationSettingsView extends LinearLayout {
    /**
     * Text sizes in scaled pixels for the search field; initLayout picks the larger one when
     * ChameleonActivity.SCREEN_DIAG_INCHES exceeds 6.
     */
    public static final float SEARCH_TEXT_SIZE = 22;
    public static final float SEARCH_TEXT_SIZE_PHONE = 16;

    private LocationManager locationManager;
    private EditText searchField = null;
    private ImageButton searchButton = null;
    private FrameLayout searchContainer = null;
    private LinearLayout searchWrapper = null;
    private ImageButton setToCurrentLocationButton = null;
    /**
     * Formatted address from the last successful geocoding lookup; the search field is reset to it
     * after each search and by MapLoader.
     */
    private String mMarkedLocationName = "";
    /**
     * Marked point in microdegrees (degrees times one million, truncated), or null when nothing is
     * marked; the map click and the icon state read it.
     */
    private GeoPoint markerGeoPoint = null;
    /**
     * Last device fix, allocated on the first fix and then overwritten in place, so anything
     * holding this object also sees later fixes.
     */
    private GeoPoint currentLocationGeoPoint = null;
    private boolean currentLocationKnown = false;
    private MapViewLayout mapImageView = null;
    Drawable defaultMarker = null;
    Drawable contextLocationMarker = null;


    /**
     * Does no background work; its post-execute step runs on the UI thread, refreshes the location
     * icon and puts the marked name back into the search field.
     */
    public class MapLoader extends AsyncTask<Void, Void, Object> {
        @Override
        protected Object doInBackground(Void... params) {
            return params;
        }

        @Override
        protected void onPostExecute(Object result) {
            updateCurrentLocationStateIcon();
            searchField.setText(getMarkedLocationName());
        }
    }

    public LocationSettingsView(Context context) {
        super(context);
        // Instance field initializers, including the listener fields declared further down, run
        // before this constructor body, so initLayout attaches listeners that are already set.
        initLayout();
    }

    public void destroy() {
        onDestroy();
    }

    /**
     * Clears the name, the marker and the map picture. Passing true also shows the progress dialog
     * and asks for a device fix, and locationResult hides that dialog again.
     */
    public void resetUIValues(boolean setMarkerToCurrentLocation) {
        searchField.setText("");
        setMarkedLocationName("");
        setMarkerGeoPoint(null);

        mapImageView.clearMapImage();
        if(setMarkerToCurrentLocation) {
            //attempt to add the marker to the user's current location
            mapImageView.setProgressDialogMessage(getResources().getString(R.string.retrieving_location));
            mapImageView.showProgressDialog();
            getCurrentLocation();
        }
        currentLocationKnown = false;
        setToCurrentLocationButton.setImageResource(R.drawable.location_goto_current);
    }

    /**
     * A point counts only when both microdegree values are nonzero, so a point on the equator or
     * the prime meridian is treated as no point. In that case a nonempty name is geocoded, and
     * with neither the view falls back to the device location.
     */
    public void setUIValues(GeoPoint point, String locationName) {
        if(point != null && point.getLatitudeE6() != 0 && point.getLongitudeE6() != 0) {
            //the point has precedence as it is more significant than a text based location
            resetUIValues(false);
            addMarkerByGeoPoint(point);
        } else{
            if(locationName != null && !locationName.equals("")){
                resetUIValues(false);
                addMarkerByLocationName(locationName, false);
            }else{
                resetUIValues(true);
            }
        }
        // The icon is refreshed at once, and the lookups started above refresh it again when they
        // finish with a result.
        updateCurrentLocationStateIcon();
    }

    /**
     * Drops listeners and widgets, destroys the map layout, which dismisses its dialog, and nulls
     * the fields. mapImageView must be destroyed before it is nulled. Pending geocoding and image
     * tasks find searchField or mapImageView null and skip their UI updates.
     */
    protected void onDestroy() {
        removeAllViews();
        setCurrentLocationListener = null;
        locationManager = null;
        setToCurrentLocationButton = null;
        searchWrapper = null;
        searchField = null;
        searchButton = null;
        searchContainer = null;
        mMarkedLocationName = null;
        markerGeoPoint = null;
        defaultMarker = null;
        contextLocationMarker = null;
        searchFieldListener = null;
        mapImageView.destroy();
        mapImageView = null;
    }

    /**
     * This vertical layout holds a horizontal row with the map below it. The row holds a frame
     * that stacks the search field and its icon button, then the current-location button. All
     * sizes are raw pixels, with no density scaling.
     */
    protected void initLayout() {
        setOrientation(LinearLayout.VERTICAL);
        setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);

        searchWrapper = new LinearLayout(getContext());
        searchWrapper.setOrientation(LinearLayout.HORIZONTAL);
        searchWrapper.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        searchContainer = new FrameLayout(getContext());
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
        containerParams.weight = 1;
        searchContainer.setLayoutParams(containerParams);

        searchField = new EditText(getContext());
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 50);
        editTextParams.setMargins(0, 5, 40, 20);
        searchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setHint(R.string.location_context_hint);
        searchField.setHorizontallyScrolling(true);
        searchField.setLayoutParams(editTextParams);
        searchField.setTextColor(Color.rgb(255, 255, 255));
        searchField.setTextSize(ChameleonActivity.SCREEN_DIAG_INCHES > 6 ? SEARCH_TEXT_SIZE : SEARCH_TEXT_SIZE_PHONE);
        searchField.setSingleLine(true);
        searchField.setPadding(50, 5, 10, 5);
        Drawable fieldBG = getResources().getDrawable(R.drawable.chameleon_edittext);
        // Alpha 51 of 255 draws the field background at 20 percent opacity.
        fieldBG.setAlpha(51);
        searchField.setBackgroundDrawable(fieldBG);
        searchField.setTypeface(Typefaces.get("roboto/roboto-light.ttf", getContext()));
        searchField.setOnKeyListener(searchFieldListener);

        searchButton = new ImageButton(getContext());
        searchButton.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        searchButton.setImageResource(R.drawable.dashboardmanager_input_search_icon);
        searchButton.setPadding(15, 17, 20, 15);
        searchButton.setBackgroundColor(Color.argb(0, 0, 0, 0));

        // The button is added after the field, so it draws over the field's top left corner; the
        // field's 50 px left padding keeps the text clear of it.
        searchContainer.addView(searchField);
        searchContainer.addView(searchButton);

        setToCurrentLocationButton = new ImageButton(getContext());
        setToCurrentLocationButton.setBackgroundResource(R.layout.chameleon_button);
        LinearLayout.LayoutParams setLocButtonParams = new LinearLayout.LayoutParams(70, 50);
        setLocButtonParams.weight = 1;
        setLocButtonParams.setMargins(10, 2, 10, 0);
        setToCurrentLocationButton.setLayoutParams(setLocButtonParams);
        setToCurrentLocationButton.setOnClickListener(setCurrentLocationListener);
        setToCurrentLocationButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
        setToCurrentLocationButton.setImageResource(R.drawable.location_goto_current);

        LinearLayout.LayoutParams mapParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mapParams.setMargins(0, 12, 0, 20);
        mapImageView = new MapViewLayout(getContext());
        mapImageView.setLayoutParams(mapParams);
        // Tapping the map opens the marked point in an external viewer.
        mapImageView.setOnClickListener(setMapOnClickListener);

        searchWrapper.addView(searchContainer);
        searchWrapper.addView(setToCurrentLocationButton);

        addView(searchWrapper);
        addView(mapImageView);
    }

    /**
     * Requests a 512 by 512 road map at zoom 11 and scale 2, centered on the point with a blue
     * marker there. The download runs on a DownloadImageTask, whose post-execute step hides the
     * dialog shown below. When this method runs on the UI thread, that step cannot run before it
     * returns, so the dialog is always shown before it is hidden.
     */
    protected void updateMapImage(double lat, double longi) {
        int w = 512;
        int h = 512;
        String latLonString = Double.toString(lat) + "," + Double.toString(longi);
        String mapViewSize = Integer.toString(w) + "x" + Integer.toString(h);
        String imageUrl = "https://maps.googleapis.com/maps/api/staticmap?center="+latLonString+"&zoom=11&size=" + mapViewSize + "&sensor=false&scale=2&maptype=roadmap&markers=color:blue|"+latLonString+"&key=YOUR_API_KEY";

        DownloadImageTask imageTask = new DownloadImageTask(null);
        imageTask.execute(new String[] { imageUrl });

        mapImageView.setProgressDialogMessage(getResources().getString(R.string.retrieving_map_data));
        mapImageView.showProgressDialog();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // After the default pass, the field, the location button and the map are placed again with
        // fixed pixel sizes. The top row is 50 px tall and its last 70 px hold the button; the map
        // runs from 50 plus ContextEditGPSView.TOP_PADDING down to the bottom. Each rectangle is
        // in the coordinates of that child's own parent.
        super.onLayout(changed, l, t, r, b);
        // searchWrapper is null once onDestroy has run, so no child is touched after teardown.
        if(searchWrapper != null) {
            int width = getWidth();
            int height = getHeight();
            int search_button_width = 70;
            int padding = 50;

            searchField.layout(0, 0, width - search_button_width, padding);
            setToCurrentLocationButton.layout(width - search_button_width, 0, width, padding);
            mapImageView.layout(0, padding + ContextEditGPSView.TOP_PADDING, width, height);
        }
    }

    /**
     * Reads FLAG_DEBUGGABLE from this app's own package info; any failure is logged and reported
     * as false.
     */
    public boolean isDebugBuild(){
        boolean ret = false;
        try{
            PackageManager pm = getContext().getPackageManager();
            PackageInfo pi;
            pi = pm.getPackageInfo(getContext().getPackageName(), 0);
            if ((pi.applicationInfo.flags &
                    ApplicationInfo.FLAG_DEBUGGABLE) != 0){
                ret = true;
            }else{
                ret = false;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Both of these methods only recompute the location button icon from the current marker and
     * device fix.
     */
    public void disableMyLocation() {
        updateCurrentLocationStateIcon();
    }

    public void enableMyLocation() {
        updateCurrentLocationStateIcon();
    }

    protected void updateCurrentLocationStateIcon() {
        // Shows the found icon only when both a marker and a device fix exist and their rounded
        // latitudes and longitudes are equal; otherwise it shows the go-to icon.
        if(markerGeoPoint != null && currentLocationGeoPoint != null && getRoundedLocation(markerGeoPoint.getLatitudeE6()) == getRoundedLocation(currentLocationGeoPoint.getLatitudeE6()) && getRoundedLocation(markerGeoPoint.getLongitudeE6()) == getRoundedLocation(currentLocationGeoPoint.getLongitudeE6())) {
            setToCurrentLocationButton.setImageResource(R.drawable.location_found_current);
        } else{
            setToCurrentLocationButton.setImageResource(R.drawable.location_goto_current);
        }
    }

    /**
     * Casts to int, then integer-divides by 1000, dropping the last three digits of a microdegree
     * value toward zero. For example, 51507351 gives 51507, so two points match when they agree to
     * about a thousandth of a degree.
     */
    protected int getRoundedLocation(double point) {
        return (int)point / 1000;
    }

    /**
     * Opens a map query URL with ACTION_VIEW in whichever app handles it; the query is latitude
     * then longitude, joined the same way as the map request's center.
     */
    protected void sendLocationUrlIntent(double lat, double longi) {
        String latLonString = Double.toString(lat) + "," + Double.toString(longi);
        String url = "http://maps.google.com/?q=" + latLonString;
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        getContext().startActivity(i);
    }

    public String getMarkedLocationName() {
        return mMarkedLocationName;
    }

    public void setMarkedLocationName(String name) {
        mMarkedLocationName = name;
    }

    public GeoPoint getMarkerGeoPoint() {
        return markerGeoPoint;
    }

    public void setMarkerGeoPoint(GeoPoint point) {
        markerGeoPoint = point;
    }

    /**
     * Forward-geocodes the text and uses only the first result. The Geocoder call blocks, so it
     * runs in the background and the result is applied on the UI thread, unless the view has been
     * destroyed by then. When there is no result or an IOException occurs, the marker, the name and
     * the map stay unchanged.
     */
    protected void addMarkerByLocationName(final String locationName, boolean animate) {
        //attempt to geocode the search value into a latitude / longitude value
        final Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                try {
                    return geocoder.getFromLocationName(locationName, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                if(addresses != null && addresses.size() > 0 && searchField != null) {
                    // Degrees become microdegrees by multiplying by one million and truncating
                    // toward zero, e.g. 12.5 gives 12500000 and -0.1234567 gives -123456.
                    GeoPoint point = new GeoPoint((int)(addresses.get(0).getLatitude() * 1E6), (int)(addresses.get(0).getLongitude() * 1E6));
                    setMarkerGeoPoint(point);

                    //get the resolved location name so that we can update search field
                    String fullAddress = formatAddress(addresses.get(0));
                    setMarkedLocationName(fullAddress);
                    searchField.setText(getMarkedLocationName());
                    updateCurrentLocationStateIcon();

                    //update map image
                    updateMapImage(addresses.get(0).getLatitude(), addresses.get(0).getLongitude());
                }
            }
        }.execute();
    }

    /**
     * Converts microdegrees back to degrees, e.g. 12500000 to 12.5; a null point does nothing.
     */
    public void addMarkerByGeoPoint(GeoPoint point) {
        if(point != null) {
            addMarkerByLatLongCoordinates(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, false);
        }
    }

    /**
     * The marker is set before reverse geocoding, so the point and the map image are updated even
     * if no address is found. In that case the previous name and field text remain. The lookup
     * blocks, so it runs in the background and its name is applied on the UI thread, unless the
     * view has been destroyed by then.
     */
    protected void addMarkerByLatLongCoordinates(final double latitude, final double longitude, boolean animate) {
        GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
        setMarkerGeoPoint(point);

        //attempt to reverse geocode the location
        final Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
        new AsyncTask<Void, Void, List<Address>>() {
            @Override
            protected List<Address> doInBackground(Void... params) {
                try {
                    return geoCoder.getFromLocation(latitude, longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Address> addresses) {
                if (addresses != null && addresses.size() > 0 && searchField != null) {
                    String fullAddress = formatAddress(addresses.get(0));
                    setMarkedLocationName(fullAddress);

                    searchField.setText(getMarkedLocationName());
                    updateCurrentLocationStateIcon();
                }
            }
        }.execute();

        //update map image
        updateMapImage(latitude, longitude);
    }

    /**
     * Joins the first address line, locality, country name and postal code with comma and space.
     * It skips null or empty parts and any part already present in the text built so far. For
     * example, '1 Main St', 'Springfield', null and '12345' build '1 Main St, Springfield, 12345,
     * ', and trimming plus removal of the last comma gives '1 Main St, Springfield, 12345'.
     */
    protected String formatAddress(Address ad) {
        ArrayList<String> list = new ArrayList<String>();
        list.add(ad.getAddressLine(0));
        list.add(ad.getLocality());
        list.add(ad.getCountryName());
        list.add(ad.getPostalCode());

        String fullAddress = "";

        //get the resolved location name so that we can update search field
        for(int i = 0; i < list.size(); i++) {
            //ensure that the string is not null or empty
            if(list.get(i) != null && !list.get(i).equals("")) {
                //ensure that the string does not exist in fullAddress already
                boolean isUnique = true;

                //ensure that the string does not already exist in fullAddress as part of a comma delimited list
                if(list.get(i) != null && !list.get(i).equals("") && fullAddress.contains(list.get(i))) {
                    isUnique = false;
                }

                if(isUnique) {
                    fullAddress += list.get(i) + ", ";
                }
            }
        }
        //cleanup whitespace
        fullAddress = fullAddress.trim();

        //remove trailing comma
        if(fullAddress.endsWith(",")) {
            int lastComma = fullAddress.lastIndexOf(",");
            fullAddress = fullAddress.substring(0, lastComma);
        }

        return fullAddress;
    }

    /**
     * Accepts exactly two numbers, with latitude in -90..90 and longitude in -180..180. For
     * example, '12.5,-0.25' splits on the comma into 12.5 and -0.25 and returns true. Text that
     * does not split into two parts, or whose parts do not parse, returns false.
     */
    protected boolean isLatLongCoord(String data) {
        //first determine what the coordinate delimiter is
        String trimmed = data.trim();
        String[] array = {};
        String splitChar = "";
        // A space in the untrimmed text is chosen as the delimiter before any comma is looked for.
        if(data.indexOf(" ") > -1) {
            splitChar = " ";
        } else if(data.indexOf(",") > -1) {
            splitChar = ",";
        }

        boolean ret = false;

        array = splitChar.equals("") ? new String[] { trimmed } : trimmed.split(splitChar);
        if(array.length == 2) {
            try {
                double lat = Double.parseDouble(array[0].trim());
                double longi = Double.parseDouble(array[1].trim());

                boolean validLat = (lat >= -90 && lat <= 90);
                boolean validLongi = (longi >= -180 && longi <= 180);

                if(validLat && validLongi) {
                    return true;
                }
                return false;
            } catch(NumberFormatException nfe) {
            }
        }

        return ret;
    }

    /**
     * Splits the same way as isLatLongCoord and returns {latitude, longitude}, leaving both 0 when
     * the text does not parse. The search listener calls it only after isLatLongCoord has accepted
     * the text.
     */
    protected double[] parseLatLongCoord(String data) {
        //first determine what the coordinate delimiter is
        String trimmed = data.trim();
        String[] array;
        String splitChar = "";
        if(data.indexOf(" ") > -1) {
            splitChar = " ";
        } else if(data.indexOf(",") > -1) {
            splitChar = ",";
        }

        double lat = 0;
        double longi = 0;

        array = trimmed.split(splitChar);
        if(array.length == 2) {
            try {
                lat = Double.parseDouble(array[0].trim());
                longi = Double.parseDouble(array[1].trim());
            } catch(NumberFormatException nfe) {
            }
        }

        double[] coord = {lat, longi};
        return coord;
    }

    /**
     * Clears the marker and requests the device location; locationResult later places the marker
     * at the fix.
     */
    protected OnClickListener setCurrentLocationListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            resetUIValues(true);
            //attempt to find the user's current location
            getCurrentLocation();
            //update the icon state
            updateCurrentLocationStateIcon();
        }

    };

    /**
     * With no marker, getMarkerGeoPoint returns null. The resulting exception is caught here and
     * shown as a long toast, as is any failure to start the viewer.
     */
    protected OnClickListener setMapOnClickListener = new OnClickListener() {

        @Override
        public void onClick(View view) {
            try {
                //send an intent to open the marked location in a map viewer
                double lat = getMarkerGeoPoint().getLatitudeE6() / 1e6;
                double longi = getMarkerGeoPoint().getLongitudeE6() / 1e6;

                sendLocationUrlIntent(lat, longi);
            } catch(Exception e) {
                e.printStackTrace();
                Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
            }
        }

    };

    /**
     * Acts only on the key-down of Enter; the key-up falls through unconsumed. Text that reads as
     * coordinates is used directly; anything else is geocoded. Afterwards the field shows the
     * marked name until the lookup ends, so a failed lookup replaces the typed text with the
     * previous name.
     */
    protected OnKeyListener searchFieldListener = new OnKeyListener() {

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                if(isLatLongCoord(searchField.getText().toString())) {
                    double[] latLong = parseLatLongCoord(searchField.getText().toString());
                    addMarkerByLatLongCoordinates(latLong[0], latLong[1], true);
                } else {
                    //first attempt to geocode the address
                    addMarkerByLocationName(searchField.getText().toString(), true);
                }
                searchField.setText(getMarkedLocationName());
                updateCurrentLocationStateIcon();
                // Returning true consumes the Enter key-down, so the field does not act on it any
                // further.
                return true;
            }
            return false;
        }

    };

    /**
     * Starts a location request through MyLocation, which reports back through locationResult.
     */
    protected void getCurrentLocation() {
        MyLocation myLocation = new MyLocation();
        myLocation.getLocation(getContext(), locationResult);
    }

    /**
     * Handles a device fix: it hides the progress dialog shown by resetUIValues, records the fix
     * in currentLocationGeoPoint, and marks it on the map and in the search field.
     */
    MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
        @Override
        public void gotLocation(Location location) {
            // After onDestroy mapImageView is null, so the first call throws and the catch ends
            // the callback without changing any state.
            try {
                mapImageView.hideProgressDialog();
                // No fix came in time: only the progress ends.
                if(location == null) {
                    return;
                }
                currentLocationKnown = true;

                if(currentLocationGeoPoint == null) {
                    currentLocationGeoPoint = new GeoPoint(0, 0);
                }
                // Uses the same truncating conversion as the marker, from the same doubles, so
                // updateCurrentLocationStateIcon finds the marker equal to this fix.
                currentLocationGeoPoint.setLatitudeE6((int)(location.getLatitude() * 1e6));
                currentLocationGeoPoint.setLongitudeE6((int)(location.getLongitude() * 1e6));

                //add the marker to the new geo point
                addMarkerByLatLongCoordinates(location.getLatitude(), location.getLongitude(), false);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Downloads and decodes the map picture off the UI thread and hands it to mapImageView.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, WeakReference<Bitmap>> {

        public DownloadImageTask(ImageView bmImage) {
        }

        protected WeakReference<Bitmap> doInBackground(String... urls) {
            String urldisplay = urls[0];
            WeakReference<Bitmap> mIcon11 = null;
            // Any failure to open, read or decode is logged and yields null; the finally block
            // closes the stream even when decoding throws.
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                try {
                    mIcon11 = new WeakReference<Bitmap>(BitmapFactory.decodeStream(in));
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return mIcon11;
        }

        @Override
        protected void onPostExecute(WeakReference<Bitmap> result) {
            // mapImageView is null after onDestroy, so a late result is dropped; otherwise the
            // dialog is hidden whether or not an image arrived.
            if(mapImageView != null) {
                if(result != null) {
                    mapImageView.setMapImageBitmap(result);
                }
                mapImageView.hideProgressDialog();
            }
        }
    }
}
