/*
 * Shows a radar alert screen built from the launching intent's extras: a message, an optional
 * title, the current time, a map and a photo of the matching radar. onCreate fills the text views,
 * then checks Google Play services; only when they are available does it call fillMap, wire the
 * close button and load the photo. fillMap gets the map asynchronously and, in the callback,
 * places a marker for the device position (or the alert coordinates when unknown) and a marker for
 * the alert. It then fits the camera around both on the first camera change. mMap is the only
 * shared state; it stays null until the map callback sets it.
 */
package net.quanelix.radarmobilemobile;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;
import net.quanelix.radarmobilemobile.tools.Tools;
import net.quanelix.radarmobilemobilev2.R;

public class RadarAlertNotificationActivity extends FragmentActivity {
	 /**
	  * Null until onMapReady assigns it; fillMap only requests the map while it is still null.
	  */
	 private GoogleMap mMap; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		setContentView(R.layout.activity_radar_alert_notification);
		
		TextView textMessage = (TextView) findViewById(R.id.textMessage);
		// Without extras only the layout is shown: no message, time, map or photo, and the close
		// button gets no listener.
		if(getIntent()!=null && getIntent().getExtras()!=null){
			String msg = getIntent().getExtras().getString("Message");
			textMessage.setText(msg);
			String title = getIntent().getExtras().getString("Title");
			// A missing or empty Title extra keeps the layout's default title.
			if(title!=null && !title.equals("")){
				((TextView) findViewById(R.id.textView1)).setText(title);
			}
			TextView textDate = (TextView) findViewById(R.id.textDateAlertNotification);
			Date date = new Date();
			// The displayed time is when this screen was created, formatted as hours and minutes
			// such as 14:05, not a time taken from the extras.
			SimpleDateFormat formatter = new SimpleDateFormat ("HH:mm");
			textDate.setText(formatter.format(date));	
			int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
			
		    // When Play services are missing or unusable, the error dialog is shown if one exists,
		    // and the map, close button and photo are all skipped.
		    if (status != ConnectionResult.SUCCESS) { 
		        int requestCode = 0;

		        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, requestCode);
		        if (errorDialog != null) {
		        	errorDialog.show();
		        }
		    } else {
		    	// Returns at once; the markers are added later from the map-ready callback.
		    	fillMap();
		    	
		    	((Button) findViewById(R.id.buttonCloseAlertNotif)).setOnClickListener(
		    			new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();
								
							}
						});
		    	ImageView imageView = (ImageView) findViewById(R.id.imageRadarAlert);
		    	// getRadarsByPlaque returns null both when nothing matches and when the query
		    	// fails, so either case ends onCreate here.
		    	String plaque = getIntent().getExtras().getString("plaque");
		    	RadarBDD radarBDD = new RadarBDD(this);
		    	List<Radar> listRadars = radarBDD.getRadarsByPlaque(plaque);
		    	if(listRadars==null){
		    		return;
		    	}
		    	// The photo is loaded only for exactly one match; with several matches the image
		    	// view keeps its layout state. A photo stored as the text "null" counts as no
		    	// photo.
		    	if(listRadars.size()==1){
		    		Radar r = listRadars.get(0);
		    		if(r.getPhoto()!=null && !r.getPhoto().equals("null")){
		    			// Images come from the app's external pictures directory when external
		    			// storage is writable, otherwise from the private "imageDir" directory.
		    			if(Tools.isExternalStorageWritable()){
		    				Tools.loadImage(imageView, r, getExternalFilesDir(Environment.DIRECTORY_PICTURES), RadarAlertNotificationActivity.this);
		    			}else{
		    				ContextWrapper cw = new ContextWrapper(this);
		    				File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
		    				Tools.loadImage(imageView, r, directory, RadarAlertNotificationActivity.this);
		    			}
		    		}else{
		    			imageView.setVisibility(View.GONE);
		    		}
		    	}
		    	
		    }
			
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.radar_alert_notification, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without doing anything.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private void fillMap() {
    	
		// Once mMap is set, later calls do nothing, so markers are only placed by the first
		// callback.
		if (mMap == null) {
			// Try to obtain the map from the SupportMapFragment.
            ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapAlertNotification))
                    .getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                        	mMap= googleMap;
                        	
                    		String locationContext = Context.LOCATION_SERVICE;
                    		LocationManager locationManager = (LocationManager)getSystemService(locationContext);
                    		
                    		// With neither fine nor coarse location permission granted, the map
                    		// stays empty: no markers and no camera move.
                    		if (ActivityCompat.checkSelfPermission(RadarAlertNotificationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(RadarAlertNotificationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    			// Pas de permission de localisation : rien à afficher
                    		}else{
	                    		// The passive provider returns the last fix any provider obtained,
	                    		// without requesting a new one, so it can be null.
	                    		Location fixedLocation = locationManager.getLastKnownLocation(
	                                  LocationManager.PASSIVE_PROVIDER);
	                    		String stringMsg = "Position Actuelle";
	                    		// Without a known fix, the position marker is placed on the alert
	                    		// coordinates instead, titled "Position non determinée"; the
	                    		// latitude and longitude extras must be decimal strings such as
	                    		// "48.85".
	                    		if(fixedLocation == null){
	                    			fixedLocation = new Location("dummyprovider");
	                    			fixedLocation.setLatitude(Double.valueOf(getIntent().getExtras().getString("latitude")));
	                    			fixedLocation.setLongitude(Double.valueOf(getIntent().getExtras().getString("longitude")));
	                    			stringMsg = "Position non determin\u00e9e";
	                    		}
	                            if(fixedLocation != null) {
	                            	LatLngBounds.Builder builder = new LatLngBounds.Builder();
		                            double latitude = fixedLocation.getLatitude();
		                            double longitude = fixedLocation.getLongitude();
		                            LatLng mylocation = new LatLng(latitude,  longitude);
	                            	
	                            	// Clears any earlier markers before adding the two for this
	                            	// alert.
	                            	mMap.clear();
	                            	Marker positionMarker = mMap.addMarker(new MarkerOptions()
			                            	.position(mylocation )
			                            	.title(stringMsg).snippet(""));
	                                builder.include(positionMarker.getPosition());
	                            	// The map holds a single entry keyed by the plaque extra, so
	                            	// the loop below adds exactly one alert marker.
	                            	Map<String,RadarAlertInfo> alerts = new HashMap<String,RadarAlertInfo>();
	                            	RadarAlertInfo radarAlertInfo = new RadarAlertInfo();
	                            	radarAlertInfo.latitude = Double.valueOf(getIntent().getExtras().getString("latitude"));
	                            	radarAlertInfo.longitude= Double.valueOf(getIntent().getExtras().getString("longitude"));
	                            	radarAlertInfo.date = new Date();
	                            	alerts.put(getIntent().getExtras().getString("plaque"), radarAlertInfo);
	                            	Set<String> keys = alerts.keySet();
	                            	for(String key : keys){
	                            		RadarAlertInfo radarInfo = alerts.get(key);
	                            		SimpleDateFormat s = new SimpleDateFormat("yy-MM-dd,HH:mm:ss");
	                    				String time;
	                    				// The snippet uses the Heure extra verbatim when present;
	                    				// otherwise it shows the current time in the
	                    				// yy-MM-dd,HH:mm:ss pattern.
	                    				if(getIntent().getExtras().getString("Heure")==null){
	                    					time = s.format(radarInfo.date);
	                    				}else{
	                    					time = getIntent().getExtras().getString("Heure");
	                    				}
	                    				MarkerOptions marqueurPoint = new MarkerOptions();
	                    				marqueurPoint.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));
	                    				LatLng location = new LatLng(radarInfo.latitude, radarInfo.longitude);
	                    				Marker alertMarker =  mMap.addMarker(marqueurPoint.position(location).title(key).snippet("Date: "+time));
	            		               
	                    				builder.include(alertMarker.getPosition());
	                            		
	                            	}
	                            	
	                            	// The bounds cover the two markers: the position marker and
	                            	// the alert marker.
	                            	final LatLngBounds bounds = builder.build();
	                            	// The camera is moved in the first camera-change callback
	                            	// because newLatLngBounds with padding throws
	                            	// IllegalStateException while the map has no size yet. The
	                            	// listener is removed after a successful move so later user
	                            	// pans are not reset; if both attempts fail it stays and the
	                            	// next camera change tries again.
	                            	mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
	                            	    @Override
	                            	    public void onCameraChange(CameraPosition position) {
	                            	        // Move camera.
	    		                            try {
	    		                            	// 100 is the padding in pixels kept between the
	    		                            	// bounds and the map edges.
	    		                            	mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
	    		                                // Remove listener to prevent position reset on camera move.
	    		                            	mMap.setOnCameraChangeListener(null);
	    		                            } catch (IllegalStateException e) {
	    				                        e.printStackTrace(); 
	    				                        try {
	    			                            	// Retry without padding, which can fit when the map
	    			                            	// is too small for 100 pixels on each side.
	    			                            	mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 0));
	    			                                // Remove listener to prevent position reset on camera move.
	    			                            	mMap.setOnCameraChangeListener(null);
	    			                            } catch (IllegalStateException ex) {
	    			                            	
	    			                            }
	                                      }
	                            	    }
	                            	});
	                            	
	                            }
                    		}
                        }
                    });
		}
    }
	
}
