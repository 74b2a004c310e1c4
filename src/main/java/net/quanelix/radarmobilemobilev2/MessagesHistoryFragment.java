/*
 * Shows the messages the server holds near the device's position. onCreateView inflates the list,
 * then needs a location: if GPS is off, or neither GPS nor the best enabled provider has a last
 * known fix, it shows a dialog and returns the view with an empty list. Otherwise it starts an
 * asynchronous server query with latitude, longitude, the radius in metres and MainActivity.gcmId,
 * handing this fragment to the query object. callBack takes the JSON reply and binds its "results"
 * array to the list through MessagesListAdapter.
 */
package net.quanelix.radarmobilemobilev2;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesHistoryFragment extends Fragment {
	private ListView messagesList = null;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.fragment_messages_history,container, false);

		// Assigned before the checks below so that callBack has a list to bind to.
		messagesList = (ListView) rootView.findViewById(R.id.MessagesView);
		LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!isGPSEnabled)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Le gps doit etre activé pour que cela fonctionne correctement");
			builder.setTitle("Erreur de configuration");
			AlertDialog dialog = builder.create();
			dialog.show();
			return rootView;
		}		
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if(location == null)
		{
			Criteria criteria = new Criteria();
			// With an empty Criteria and enabledOnly set to true, any enabled provider may be
			// chosen; null means none is enabled.
			String bestProvider = locationManager.getBestProvider(criteria, true);
			if( bestProvider != null)
			{
				location = locationManager.getLastKnownLocation(bestProvider);
			}
		}

		if(location == null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Impossible de faire le point gps. Il faut etre en exterieur.");
			builder.setTitle("Erreur de localisation");
			AlertDialog dialog = builder.create();
			dialog.show();
			return rootView;
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The preference holds kilometres as a string: the default "50" gives 50 × 1000 = 50000
		// metres. A non-numeric value throws NumberFormatException.
		float maxDistance = Float.valueOf(prefs.getString("prefered_distance", "50")) * 1000;
		//attention les position sont en metres !

		//Lancement de la query

		DBServiceQueryFragment dbServiceQuery = new DBServiceQueryFragment(getActivity().getBaseContext(), this);
		dbServiceQuery.execute("GET_MESSAGESHISTORY", String.valueOf(location.getLatitude()),String.valueOf(location.getLongitude()),String.valueOf(maxDistance), MainActivity.gcmId );

		return rootView;
	}

	public void callBack(String stringJSONObject)
	{
		if (stringJSONObject != null) {
			try {
				JSONObject jsonObject = new JSONObject(stringJSONObject);
				// A reply without a "results" array throws JSONException, which is only logged, so
				// the list keeps its former content.
				JSONArray messages = jsonObject.getJSONArray("results");
				MessagesListAdapter adapter = new MessagesListAdapter(getActivity(), messages);
				messagesList.setAdapter(adapter);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
}
