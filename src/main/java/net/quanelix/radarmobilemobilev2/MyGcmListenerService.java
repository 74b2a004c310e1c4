package net.quanelix.radarmobilemobilev2;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.quanelix.radarmobilemobile.Radar;
import net.quanelix.radarmobilemobile.RadarAlertNotificationActivity;
import net.quanelix.radarmobilemobile.RadarBDD;
import net.quanelix.radarmobilemobile.RadarListAdapter;
import net.quanelix.radarmobilemobile.RadarNotification;
import net.quanelix.radarmobilemobile.tools.ListPreferenceMultiSelect;
import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;

/**
 * Handles FCM data messages by "type": "alert", "info" or "merci". LocationListener exists only to
 * receive the single GPS fix requested for alerts.
 */
public class MyGcmListenerService extends FirebaseMessagingService  implements LocationListener {

	private static final String TAG = "MyGcmListenerService";
	public static TextToSpeech mTts;
	private LocationManager lManager;
	/**
	 * Called when message is received.
	 *
	 * @param remoteMessage
	 *            Object representing the message received from FCM.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		super.onMessageReceived(remoteMessage);
		if (remoteMessage == null)
			return;

		Map<String, String> data = remoteMessage.getData();
		Log.d(TAG, "From: " + remoteMessage.getFrom());
		Log.d(TAG, "Message: " + remoteMessage.getData().get("message"));

		Log.i(TAG, "new message type = " + data.get("type"));
		// Messages without a "type" are dropped.
		if (data.get("type") == null) return;

		String type = data.get("type");
		String titre;

		if (type.equals("alert")) {
			titre = "Alerte";
			String plaque = data.get("plaque");

			// Alerts without coordinates are dropped. A non-numeric coordinate throws
			// NumberFormatException.
			if ((data.get("latitude") == null) || (data.get("longitude") == null)) {
				return;
			}
			double lat = Double.valueOf(data.get("latitude"));
			double lon = Double.valueOf(data.get("longitude"));

			// Keeps this 9000 km value when no fix is known, so the range test fails for any
			// radius below it, including the 50 km default.
			float distance = 9000000;

			boolean showAlert = false;
			boolean isInAlerteDepartment = false;
			boolean isAppCanBeFoundInForgroundStartOnce = false;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

			// "0" filters by GPS distance only, "10" by department only, and "20" tries GPS, then
			// departments.
			String ChooseAlerteSetting = prefs.getString("alerte_settings", "0");

			// Radius goes from km to metres to match distanceTo: "50" gives 50000.
			float maxDistance = Float.valueOf(prefs.getString("prefered_distance", "50")) * 1000;
			//attention les position sont en metres !

			// Alerte selon la position GPS
			if((ChooseAlerteSetting.equals("0")) || (ChooseAlerteSetting.equals("20") && (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION))))
			{
				// These two checks stop processing and notify only under "0". Under "20"
				// processing continues to the department check, and without any location
				// permission it goes there at once.
				if(!canAccessLocation() && ChooseAlerteSetting.equals("0")) {
					String message = "(1)Une alerte est arrivée mais ne peux être affichée à cause du GPS non actif ou de l'application non authorisée à utiiser le GPS en arrière plan";
					generateNotification(getApplicationContext(), message, "Information",null);
					return;
				}

				if(ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED && ChooseAlerteSetting.equals("0"))
				{
					String message = "(2)Une alerte est arrivée mais ne peux être affichée car l'application est non authorisée à utiliser le GPS en arrière plan";
					generateNotification(getApplicationContext(), message, "Information",null);
					return;
				}

				lManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
				// onLocationChanged removes these updates after the first fix, and without a fix they
				// are removed after 30 s, as in MyAlarmService. The distance below does not use this
				// fix; it uses the passive provider's last known location.
				lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000, this, Looper.getMainLooper());
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						lManager.removeUpdates(MyGcmListenerService.this);
					}
				}, 30000L);

				LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
				Location currentLocation;
				currentLocation = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if(currentLocation != null) {
					// A copy of the current fix carrying the alert's coordinates, so distanceTo
					// gives metres from the device to the alert.
					Location freezedLocation = new Location(currentLocation);

					freezedLocation.setLatitude(lat);
					freezedLocation.setLongitude(lon);
					distance = currentLocation.distanceTo(freezedLocation);
					// With a known fix, the department check below is skipped even when the alert
					// is out of range.
					isAppCanBeFoundInForgroundStartOnce = true;
				}
				else
				{
					if( ChooseAlerteSetting.equals("0")) {
						String message = "(3)Une alerte est arrivée mais ne peux être affichée à cause du GPS qui n'a pas encore fait le point.";
						generateNotification(getApplicationContext(), message, "Information",null);
					}
					isAppCanBeFoundInForgroundStartOnce = false; //On ne peut l'atteindre car on a pas le point et on est dans un service (en background)
				}

				//On test sur la distance
				if(distance <= maxDistance)
				{
					showAlert=true;
				}
			}

			// Sans point GPS, on verifie si l'alerte concerne un des departements choisis
			if((showAlert == false) && (isAppCanBeFoundInForgroundStartOnce == false))
			{
				if((ChooseAlerteSetting.equals("10")) || (ChooseAlerteSetting.equals("20")))
				{
					String multiprefered_dpts = prefs.getString("multiprefered_dpt", "Tous");
					// Any selection containing "Tous" accepts every department.
					if(!multiprefered_dpts.contains("Tous"))
					{
						//Get les infos de l'alerte
						List<Radar> lRadars = (new RadarBDD(this)).getRadarsByPlaque(plaque);
						if(lRadars == null) return;

						// A plate matching zero or several radars is tested as department "ZZ". A
						// null list ends processing.
						if(ListPreferenceMultiSelect.contains(lRadars.size()== 1?lRadars.get(0).getDpt():"ZZ", multiprefered_dpts,","))
							isInAlerteDepartment = true;
					}
					else
					{
						isInAlerteDepartment = true;
					}

				}
			}

			if((showAlert == false) && (isInAlerteDepartment == false))  return;
		

			// Records the plate in RadarListAdapter's state before any notification; merci starts
			// at 0.
			RadarAlertInfo myRadarAlertInfo = new RadarAlertInfo();
			myRadarAlertInfo.latitude = lat;
			myRadarAlertInfo.longitude = lon;
			myRadarAlertInfo.date = new Date();
			myRadarAlertInfo.merci = 0;
			RadarListAdapter.addPlate(plaque, myRadarAlertInfo);

			Thread dataUpdateListThread = new Thread("Thread1") {
				public void run() {
				};
			};
			dataUpdateListThread.start();

			// Posts a rebind of the department list's rows to the UI thread. Does nothing when the
			// fragment or its activity is gone.
			Thread threadRafraichirListView = new Thread() {
				public void run() {
					try {
						if (RadarMainFragment.rma == null)
							return ;

						if (RadarMainFragment.rma.getActivity() == null)
						{
							// Une notification directement à partir de la notification et non pas de l'activité archivée
							// en arrière plan

							return ;
						}
						RadarMainFragment.rma.getActivity().runOnUiThread(new Runnable() {
							public void run() {
								ListView listDpt= (ListView) RadarMainFragment.rma.getView().findViewById(R.id.listViewDpts);
								listDpt.invalidateViews();

							}
						});

						Thread.sleep(300);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			};
			threadRafraichirListView.start();

			Map<String,String> data2 = new HashMap<String, String>();
			data2.put("plaque", plaque);
			data2.put("latitude", String.valueOf(lat));
			data2.put("longitude", String.valueOf(lon));

			Boolean isApplicationInForeground = false;
			if (!isApplicationInForeground) {
				// The distance is appended only within range and truncated to whole km: 12800 m
				// gives "12 Km".
				generateNotification(getApplicationContext(), data.get("message")+ ((distance <= maxDistance)?("Distance Alerte = " + String.valueOf((int)(distance/1000))+" Km"):""), titre,
					data2);
			}
			else {
				Intent intent = createIntent(getApplicationContext(),
						data.get("message") + "Distance Alerte = " + String.valueOf((int) (distance / 1000)) + " Km",
						titre, data2);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		// "info" and "merci" are tested separately, not chained after "alert".
		if (type.equals("info"))
		{
			titre = "Information";
			String message = data.get("message");
			generateNotification(getApplicationContext(), message, titre, null);


		}

		// A "merci" only bumps the plate's counter and never notifies.
		if (type.equals("merci"))
		{
			// le merci ne peux pas être pas être considéré comme une notification
			// après que une alerte ai été envoyée

			// Mettre a jour le fragment et le broadcaster
			String plaque = data.get("plaque");
			RadarListAdapter.addPlateMerci(plaque);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					if (RadarListAdapter.rla != null) RadarListAdapter.rla.notifyDataSetChanged();
				}
			});

		}
	}

	private boolean hasPermission(String permission)
	{
		return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean canAccessLocation()
	{
		return hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	/**
	 * The channel id is the title, so each title gets its own channel. Importance is fixed when
	 * Android creates a channel: HIGH for "Alerte", DEFAULT otherwise.
	 */
	private static void generateNotification(Context context, String message, String titre, Map<String,String> Args) {
		int icon;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			icon = R.drawable.ic_notification;
		} else {
			icon = R.drawable.ic_launcher;
		}
		long when = System.currentTimeMillis();
		final String NOTIFICATION_SERVICE = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			if (notificationManager.getNotificationChannel(titre) == null) {
				String name = "Notifications de type " + titre;
				String description = "Pour recevoir les notifications";

				// Gestion de la priorité de l'alerte

				int importance;

				if (titre.equals("Alerte")) importance = NotificationManager.IMPORTANCE_HIGH;
				else importance = NotificationManager.IMPORTANCE_DEFAULT;

				NotificationChannel channel = new NotificationChannel(titre, name, importance);
				channel.setDescription(description);
				notificationManager.createNotificationChannel(channel);
			}
		}

		String notify = message;

		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, titre)
				.setSmallIcon(icon)
				.setContentTitle(titre)
				.setContentText(notify)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_ALARM)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(notify));

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(context);

		String notificationString = myPrefs.getString("ChooseNotificationSound", "");

		// Only content: URIs are used as the sound. Other saved values are ignored.
		if (!notificationString.equals("")) {
			Uri notificationUri = Uri.parse(notificationString);
			if (notificationUri.toString().startsWith("content")) {
				notificationBuilder.setSound(notificationUri);

			}
		}

		Intent resultIntent = createIntent(context,message, titre,Args);

		// Request code 0 with FLAG_UPDATE_CURRENT. Distinct PendingIntents come from the
		// time-stamped action set in createIntent.
		PendingIntent resultPendingIntent =
				PendingIntent.getActivity(
						context,
						0,
						resultIntent,
						PendingIntent.FLAG_UPDATE_CURRENT
				);

		notificationBuilder.setAutoCancel(true);
		notificationBuilder.setContentIntent(resultPendingIntent);

		// Le message sert de tag : une notification par message
		notificationManager.notify(message, 0, notificationBuilder.build());

		//Generation de l'information sonore
		if(myPrefs.getBoolean("isTextSpeechActivated", false))
		{
			// Speech needs mTts to have been set elsewhere. QUEUE_ADD waits behind speech already
			// playing.
			if(mTts != null) {
				mTts.speak(message, TextToSpeech.QUEUE_ADD, null);
			}
		}

	}

	/**
	 * A null Args opens RadarNotification, and any non-null Args, even empty, opens
	 * RadarAlertNotificationActivity. Extras are Title, Message, Heure (HH:mm) and every Args
	 * entry.
	 */
	public static Intent createIntent(Context context,String message, String titre,Map<String,String> Args)
	{
		Intent resultIntent;//Defintion du signal pour passer a la page suivante

		if(Args == null) {
			resultIntent = new Intent(context, RadarNotification.class);
		}
		else
		{
			resultIntent = new Intent(context, RadarAlertNotificationActivity.class);
		}

		resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The action embeds the time in milliseconds, so two alerts in the same second keep their
		// own PendingIntent and extras.
		resultIntent.setAction("net.quanelix.radarmobilemobile." + titre+( new Date()).getTime());

		resultIntent.putExtra("Title", titre);
		resultIntent.putExtra("Message", message);

		if(Args != null)
		{
			if(Args.size() > 0)
			{
				for(String m:Args.keySet()){
					resultIntent.putExtra(m,Args.get(m));
				}
			}
		}

		//get current date time with Date()
		Date date = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");

		resultIntent.putExtra("Heure", dateFormat.format(date));

		return resultIntent;

	}

	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "Refreshed token: " + token);
		sendRegistrationToServer(token);
	}

	/**
	 * Saves the token in the preferences and sends it to the server.
	 *
	 * @param token The new token.
	 */
	private void sendRegistrationToServer(String token)
	{
		// mettre a jour les preferences pour le systeme de mises a jour des gcmid

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// commit writes synchronously, so the token is stored before the server call starts.
		prefs.edit().putString("gcmId", token).commit();

		DBServiceQueryFragment dbServiceQueryFragment = new DBServiceQueryFragment(this,null);
		dbServiceQueryFragment.execute("POST_GCMID",token);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Only the first fix is wanted. lManager is set in onMessageReceived before updates are
		// requested.
		lManager.removeUpdates(this);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
