/*
 * Shows a map fragment centred on the device's last known position, with a marker for the device
 * and one for each plate alert. onCreateView sets up the MapView. When the map is ready, the
 * callback stores it, stops if location permission is missing, makes marker taps open the intent
 * built by MyGcmListenerService.createIntent, and calls fillMap. Picking an entry in the history
 * spinner calls fillMap again. fillMap finds a fix and moves the camera, then initMap redraws the
 * markers, taken either from RadarListAdapter's shared map or from a server history query around
 * the fix. The static camera target and zoom outlive the fragment, follow the user's panning, and
 * are reset only when the activity finishes.
 */
package net.quanelix.radarmobilemobile;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;
import net.quanelix.radarmobilemobilev2.DBServiceQueryFragment;
import net.quanelix.radarmobilemobilev2.MyGcmListenerService;
import net.quanelix.radarmobilemobilev2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarMapFragment extends Fragment {

	/**
	 * Static, so a recreated fragment reopens where the camera was, with 12 as the starting zoom.
	 */
	private static LatLng latLng = null;
	private static float zoom = 12;
	private GoogleMap mMap;    
	private MapView mapView;
	/**
	 * The last device fix; it places the position marker and is the centre of the history query.
	 */
	private static LatLng currentLoc = null;
	private Spinner historySpinner = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final View view = inflater.inflate(R.layout.fragment_radar_map, container, false);

		mapView = (MapView) view.findViewById(R.id.mapView);
		if (mapView != null) {
			// A MapView must receive the host lifecycle calls, which is why onResume, onDestroy
			// and onLowMemory forward them.
			mapView.onCreate(savedInstanceState);
			mapView.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mMap = googleMap;
					mMap.getUiSettings().setMyLocationButtonEnabled(false);

					// Without either location permission the callback stops here, so the map gets
					// no location layer, no marker handler and no markers.
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
							&& ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						return;
					}
					mMap.setMyLocationEnabled(true);
					mMap.setIndoorEnabled(false);
					mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

						@Override
						public boolean onMarkerClick(Marker marker) {
							String date = marker.getSnippet();
							String title = marker.getTitle();
							Map<String, String> data = new HashMap<String, String>();
							data.put("plaque", title);
							data.put("latitude", String.valueOf(marker.getPosition().latitude));
							data.put("longitude", String.valueOf(marker.getPosition().longitude));

							// The marker snippet goes in as the date and the title as the plate,
							// so the device marker passes "Position Actuelle" and an empty date.
							Intent intent = MyGcmListenerService.createIntent(getActivity(), date, "Alerte "+title, data);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivity().startActivity(intent);

							// Returning true consumes the tap, so the default info window and
							// camera move do not happen.
							return true;
						}
					});
					fillMap(false);
				}
			});
		}

		int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable( this.getActivity().getBaseContext());
		// When Play services are unavailable, only the error dialog is shown, and the spinner gets
		// no adapter or listener.
		if (res != ConnectionResult.SUCCESS) {
			Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog( res, this.getActivity(), 0);
			if (errorDialog != null) errorDialog.show();
		} else {
			this.historySpinner = (Spinner) view.findViewById(R.id.spinnerHistory);
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource( this.getActivity().getApplicationContext(), R.array.history_array, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item);
			historySpinner.setAdapter(adapter);

			this.historySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					// Each selection queries the server again for the chosen time window and
					// redraws the map.
					fillMap(false);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		return view;
	}
    
	@Override
	public void onDestroy() {

		// A fragment destroyed without the activity finishing, for example on rotation, keeps the
		// saved camera.
		if ( this.getActivity().isFinishing()) {
			this.latLng = null;
			this.zoom = 12;
		}
		mapView.onDestroy();
		super.onDestroy();
	}

	private void fillMap(boolean isAlert) {

		LocationManager locationManager = (LocationManager) this.getActivity().getSystemService(Context.LOCATION_SERVICE);
		Location location = null;


		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Asks the user to enable location; OK only closes the dialog, and the map is left as
			// it was.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
			alertDialogBuilder.setTitle("Attention");
			alertDialogBuilder
			.setMessage("Le gps doit etre activé. Si il l'est veuillez reessayer plus tard.")
			.setCancelable(false)
			.setPositiveButton("Ok",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			alertDialogBuilder.create().show();
			return;
		}
		
		// Tries the passive provider first and then the best enabled provider, using last known
		// fixes only, never a new request.
		location =  locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
		if ( location == null ) {
			Criteria criteria = new Criteria();
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				location=locationManager.getLastKnownLocation(provider);
			}
		}

		if (location != null) {
			currentLoc = new LatLng(location.getLatitude(), location.getLongitude());
			// A new fix replaces the saved camera target, so each fill centres on the device;
			// without a fix, the last camera position is kept.
			latLng = currentLoc;
		}

		if ( latLng != null && mMap != null) {
			// Moving the camera to the last known Location
			CameraUpdate cam = CameraUpdateFactory.newLatLngZoom(latLng, zoom); 
			mMap.animateCamera( cam);
		}
		// The spinner can fire before the map is ready; in that case nothing is drawn until
		// onMapReady calls fillMap.
		if (mMap == null)
			return;
		initMap(isAlert);	
	}
	
	private void initMap( boolean isAlert) {
		
		if (mMap == null)
			return;
		
		// Clearing first means markers from the previous source or time window never stay behind.
		mMap.clear();

		if (currentLoc != null)
			mMap.addMarker(new MarkerOptions()
        	.position(currentLoc)
        	.title("Position Actuelle")
        	.snippet(""));

		// true reads the adapter's live alerts; false, which every shown caller passes, fetches
		// the server history.
		Map<String, RadarAlertInfo> plates = ( isAlert ) ? RadarListAdapter.getRadars() : getRadarsAlertHistory();

		for ( String plaque : plates.keySet() ) {

			RadarAlertInfo info = plates.get(plaque);
			// The pattern gives day-month-year, then a comma, then hour:minute:second in 24-hour
			// time.
			String sDate = new SimpleDateFormat("dd-MM-yy,HH:mm:ss").format(info.date);

			MarkerOptions options = new MarkerOptions();
			options.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_launcher));

			// This snippet, with "Date: " and the count on a second line, is what a tap hands to
			// createIntent as its date.
			mMap.addMarker(options.position(new LatLng(info.latitude, info.longitude)).title(plaque).snippet("Date: "+sDate+"\nMerci : "+info.merci));
		}

		// Keeps the static target and zoom in step with the user's panning, so the next fill and
		// the next fragment restore them.
		this.mMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cp) {

				zoom = cp.zoom;
				latLng = cp.target;		
			}
		});
	}
	
	/**
	 * Returns the alerts within the preferred distance of currentLoc over the window picked in the
	 * spinner, or an empty map when there is no fix or the query fails.
	 */
	private Map<String, RadarAlertInfo> getRadarsAlertHistory() {
		if ( currentLoc == null) return new HashMap<String, RadarAlertInfo>();
		
		// The preference is read as kilometres and turned into metres, so the default "50" gives
		// 50000.0.
		float dist = 1000 * Float.valueOf(PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("prefered_distance", "50"));
		JSONArray jsonarray = null;
		int idx = this.historySpinner.getSelectedItemPosition();
        // This builds "-0 0:15:0", fifteen minutes back, for position 0 and any position the
        // switch does not list.
        String intervalle = "-"+0+" "+0+":"+15+":"+0;
        
		// Positions 1 to 4 go back 30 minutes, 1, 2 and 4 hours, and positions 5 to 9 go back 1,
		// 2, 7, 14 and 30 days, in the form "-days h:mm:s".
		switch (idx) {
		case 1:
			intervalle = "-"+0+" "+0+":"+30+":"+0;
			break;
		case 2:
			intervalle = "-0 1:00:0";
			break;
		case 3:
			intervalle = "-0 2:00:0";
			break;
		case 4:
			intervalle = "-0 4:00:0";
			break;
		case 5:
			intervalle = "-1 0:00:0";
			break;
		case 6:
			intervalle = "-2 0:00:0";
			break;
		case 7:
			intervalle = "-7 0:00:0";
			break;
		case 8:
			intervalle = "-14 0:00:0";
			break;
		case 9:
			intervalle = "-30 0:00:0";
			break;
		}
		
		DBServiceQueryFragment fragment = new DBServiceQueryFragment(getActivity().getBaseContext(), null);
		String [] params = new String [5];
		params[0]="GET_RADARALERTHISTORY";
		params[1]=String.valueOf(currentLoc.latitude);
		params[2]=String.valueOf(currentLoc.longitude);
		params[3]=String.valueOf(dist);
		params[4]=intervalle;

		AsyncTask<String, Integer, String> retFrag = fragment.execute(params);
		String retWs = "";	
		JSONObject json_data = null;
		try {
			// get() waits on the calling thread until the query finishes; here that is the thread
			// running the map and spinner callbacks.
			retWs = retFrag.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return new HashMap<String, RadarAlertInfo>();
		} catch (ExecutionException e) {
			e.printStackTrace();
			return new HashMap<String, RadarAlertInfo>();
		}
		
		Map<String, RadarAlertInfo> retour = new HashMap<String, RadarAlertInfo>();
		try {
			// A literal "null" reply means no results and gives an empty map.
			if( !"null".equals(retWs) ) {
				json_data = new JSONObject(retWs);
				jsonarray = json_data.getJSONArray("results");


				for (int i = 0; i < jsonarray.length(); i++) {
					json_data = jsonarray.getJSONObject(i);
					String plaque = json_data.getString("plaque");
					double latitude = Double.valueOf( json_data.getString("latitude"));
					double longitude = Double.valueOf( json_data.getString("longitude"));
					String sdate = json_data.getString("date");
					String merci = "0";
					if (json_data.getString("merci") != null)
						merci = json_data.getString("merci");

					Date date = null;
					// kk reads hours as 1 to 24; if parsing fails, date stays null and the row is
					// still added.
					DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
					try {
						date = formatter.parse(sdate);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					Location ldest = new Location("gps");
					ldest.setLatitude(latitude);
					ldest.setLongitude(longitude);

					RadarAlertInfo info = new RadarAlertInfo();
					info.date = date;
					info.latitude = latitude;
					info.longitude = longitude;
					info.merci = Integer.valueOf(merci);			
					// When a plate appears twice, the later row overwrites the earlier one.
					retour.put(plaque, info);
				}
			}
		} catch (NumberFormatException e) {
			// After a bad number or JSON error, the rows parsed before it are still returned.
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return retour;
	}

	@Override
	public void onResume() {
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		mapView.onLowMemory();
	}
}
