/*
 * Runs the main screen: a spinner of departments and a list of the locally stored cars for the
 * chosen one, from which the user can flag a car so its plate is posted with a GPS fix. On
 * creation it checks location permission and battery restrictions, refreshes the local car table
 * when the stored sync date has expired, and starts server queries through DBServiceQueryFragment
 * for nearby alerts, the current version, a message and an alert level. It also schedules a
 * repeating MyAlarmService ping and starts a speedometer. The fragment is its own LocationListener
 * and serves both the automatic department mode (isRequestActive) and a pending alert
 * (isAlertActive), so each path stops updates only when the other is off. Voice commands chain
 * recognition request codes 6868 to 6872 with spoken prompts whose utterance ids restart
 * recognition, while a static TextToSpeech engine and the static rma, plaques and firstDptList
 * outlive a single fragment instance.
 */
package net.quanelix.radarmobilemobilev2;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import net.quanelix.radarmobilemobile.AddCarActivity;
import net.quanelix.radarmobilemobile.MyAlarmService;
import net.quanelix.radarmobilemobile.Radar;
import net.quanelix.radarmobilemobile.RadarBDD;
import net.quanelix.radarmobilemobile.RadarListAdapter;
import net.quanelix.radarmobilemobile.RadarNotification;
import net.quanelix.radarmobilemobile.tools.DepartmentNeighbour;
import net.quanelix.radarmobilemobile.tools.ListPreferenceMultiSelect;
import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;
import net.quanelix.radarmobilemobile.tools.SpeechRecognitionHelper;
import net.quanelix.radarmobilemobile.tools.Tools;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarMainFragment extends Fragment implements AdapterView.OnItemSelectedListener, LocationListener {

	private static final String[] INITIAL_PERMS = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE };
	private static final String[] LOCATION_PERMS={
		Manifest.permission.ACCESS_FINE_LOCATION};
	private Spinner dptChoice = null;
	private LocationManager lManager;
	private ListView listDpt = null;
	/**
	 * Local car store, queried by one department, by a quoted list of departments or by a plate
	 * pattern; built in onCreateView from the base context.
	 */
	public RadarBDD rsl = null;
	private MenuItem settingsBtn = null;
	private MenuItem addCarBtn = null;
	private MenuItem dptAuto = null;
	private MenuItem help = null;
	private MenuItem seeMap = null;
	private MenuItem classement = null;
	private MenuItem shareApp = null;
	private AdView adView = null;
	/**
	 * Index of the selected spinner entry: restored from the dptUserSelected preference, reset to
	 * 0 when past the adapter's count, updated by onItemSelected and by auto mode, and saved again
	 * in onPause.
	 */
	private int position = 0;
	/**
	 * True while automatic department mode is on, during which GPS fixes reselect the department
	 * shown.
	 */
	private boolean isRequestActive = false;
	private TextView textViewDptChoice = null;
	/**
	 * True from the moment an alert is started until a fix has been handled or the user cancels; a
	 * second alert request meanwhile only shows a waiting dialog.
	 */
	private boolean isAlertActive = false;
	/**
	 * Last fix received by onLocationChanged; sendAlert reads its coordinates.
	 */
	private Location location;
	/**
	 * List row last tapped; the confirmation dialog's Oui button reads the car at this row again.
	 */
	private int position_voiture = 0;
	/**
	 * Car whose plate sendAlert posts; set by the dialog's Oui button, or directly for a vocal
	 * alert.
	 */
	private Radar radarToWarn = null;

	private String[] dptList = null;
	/**
	 * Cars offered in the last multi-match voice answer, in spoken order; request 6872 maps the
	 * number said to index number minus one.
	 */
	private static Radar[] plaques;
	private SpinnerAdapter dptAdapter = null;
	/**
	 * Shown by storeDate while the car table is refreshed, and closed by processGetRadars, onPause
	 * or onDestroy.
	 */
	private ProgressDialog progressDialog = null;
	private View view = null;

	private LocationManager speedManager = null;
	/**
	 * Set false in onCreateView, onStart and onResume, and true in onStop.
	 */
	public boolean stopped = false;
	private PowerManager.WakeLock wakeLock = null;
	private Context context = null;

	private String TAG = "** RadarMainActivity **";
	/**
	 * Most recently created instance; the shared TTS listener sends recognition requests to it.
	 */
	public static RadarMainFragment rma;
	private TextView textNbWatchers = null;
	private TextView vitesse = null;
	private LocationListener speedLocationListener = null;
	private Button voiceRecognition = null;
	private Radar vocalRadar = null;
	private Activity mActivity = null;
	/**
	 * First visible row saved in onPause; being static, it lets a recreated fragment scroll back
	 * there in onItemSelected when the new list is long enough.
	 */
	private static int firstDptList;

	/**
	 * Repeating MyAlarmService trigger, kept so it can be cancelled before rescheduling and in
	 * onDestroy.
	 */
	private PendingIntent pendingIntent;

	/**
	 * Handles three local broadcasts, registered in onCreateView and unregistered in onDestroy: a
	 * watcher count carrying the server's ping delay, and requests to stop or start the
	 * speedometer.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("UPDATE_WATCHERS")) {

				// The extras nbWatchers, delai in minutes and actif come from the sender; a
				// non-zero actif reveals the watcher text, and nothing in this class hides it
				// again.
				int nbWatchers = intent.getExtras().getInt("nbWatchers");
				int delai = intent.getExtras().getInt("delai");
				int actif = intent.getExtras().getInt("actif");
				if (actif != 0) {
					if (textNbWatchers != null)
						textNbWatchers.setVisibility(View.VISIBLE);
				}
				// Singular for 0 or 1 watchers, plural above that.
				String eclaireurs = (nbWatchers > 1) ? "éclaireurs" : "éclaireur";
				//Ajout pref
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
				String distancePref = prefs.getString("prefered_distance", "50");
				// A new delay in minutes is stored and the ping alarm is rescheduled; 10 gives 10
				// * 60 * 1000 = 600000 ms between pings. The trigger time of 5000 ms after the
				// epoch is already past, so the first ping fires at once.
				if (delai != prefs.getInt("pingDelai", 5)) {
					prefs.edit().putInt("pingDelai", delai).commit();

					AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
					alarmManager.cancel(pendingIntent);
					alarmManager.setRepeating(AlarmManager.RTC, 5000, delai * 60 * 1000, pendingIntent);
				}
				textNbWatchers.setText(nbWatchers + " " + eclaireurs + " dans un rayon de " + distancePref + "km");
			} else if (intent.getAction().equals("SPEED_STOP")) {

				// The method returns without stopping updates only when a listener exists and
				// neither location permission is held.
				if (speedLocationListener != null && ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					return;
				if (speedManager != null)
					speedManager.removeUpdates(speedLocationListener);
				((RelativeLayout) view.findViewById(R.id.speedRelativeLayout)).setVisibility(View.GONE);

			} else if (intent.getAction().equals("SPEED_START")) {

				// Speed updates start only if fine location is held, but the panel is shown either
				// way.
				speedListener();
				((RelativeLayout) view.findViewById(R.id.speedRelativeLayout)).setVisibility(View.VISIBLE);

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.radar_main_fragment, container, false);
		// The base context, not the activity, is kept for the database, files, broadcasts and the
		// settings launch; for that launch, onRequestPermissionsResult adds
		// FLAG_ACTIVITY_NEW_TASK.
		context = getActivity().getBaseContext();

		// From Android 6 permissions are granted at run time; without fine or background location
		// a dialog explains why and leads to the request.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (!canAccessLocation()) {
				dialogPermissions();
			}
		}

		rma = this;
		stopped = false;

		// The wake lock is created once per instance; onResume acquires it and onPause releases
		// it, keeping the screen fully on while the fragment is in front.
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) getActivity().getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "RadarMobile");
		}

		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		position = prefs.getInt("dptUserSelected", 0);
		if (dptChoice == null) {
			dptChoice = (Spinner) view.findViewById(R.id.spinnerDpt);
			dptChoice.setOnItemSelectedListener(this);
		}
		if (dptList == null) {
			dptList = getResources().getStringArray(R.array.DptList);
		}
		if (listDpt == null) {
			listDpt = (ListView) view.findViewById(R.id.listViewDpts);
		}
		// A non-null intent from Tools.checkBattery is offered through a dialog and started with
		// request code 1002.
		final Intent checkBattery = Tools.checkBattery(context);
		if (checkBattery != null) {
			// Ask if need to disable battery check
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage("Pas de restriction sur l' execution en arriere plan est necessaire pour les notifications d'alertes.");
			builder.setTitle("Attention");
			builder.setPositiveButton("Modifier les droits", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivityForResult(checkBattery, 1002);
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		rsl = new RadarBDD(context);

		// multiprefered_dpt holds the favourite departments, matched below with a comma separator,
		// or Tous when all are wanted.
		String departement = prefs.getString("multiprefered_dpt", "Tous");

		if (departement.equals("Tous")) {
			ArrayAdapter<String> adapter =
				new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.DptList));
			dptChoice.setAdapter(adapter);
		} else {

			// In favourites mode the spinner holds Tous, then the grouped entry, then each DptList
			// entry found in the preference, in DptList order.
			List<String> departementsAffichage = new ArrayList<String>();
			departementsAffichage.add("Tous");
			departementsAffichage.add("Mes dpts préférés");

			String[] arrayDeps = getResources().getStringArray(R.array.DptList);
			for (String dep : arrayDeps) {
				if ((ListPreferenceMultiSelect.contains(dep, departement, ","))) {
					departementsAffichage.add(dep);
				}
			}
			// The grouped entry is dropped when no favourite matched (size 2) or when the list has
			// DptList length plus one entries. Whenever it stays, at least one department follows
			// it at index 2, and onItemSelected relies on that.
			if (departementsAffichage.size() == getResources().getStringArray(R.array.DptList).length + 1 || departementsAffichage.size() == 2) {
				departementsAffichage.remove("Mes dpts préférés");
			}

			String[] dptArray = departementsAffichage.toArray(new String[] {});

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, dptArray);
			dptChoice.setAdapter(adapter);
		}

		// A saved index from a longer list falls back to the first entry.
		if (position >= dptChoice.getCount())
			position = 0;
		String department = prefs.getString("prefered_dpt", "1");
		if (!department.equals("")) {
			String[] dptsList = getResources().getStringArray(R.array.DptList);
			for (int i = 0; i < dptsList.length; i++) {
				dptsList[i].equals(department);
			}
			dptChoice.setSelection(position);
		}
		lManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		// Refreshes the local table if it is due, then starts the nearby alert query.
		fillDb();
		// Gestion de la selection dans la liste
		AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				// A tap opens the confirmation dialog for that car; position_voiture is recorded
				// after radarAlert returns but before the user can press Oui, which reads it.
				Radar electedRadar = (Radar) listDpt.getItemAtPosition(position);
				radarAlert(electedRadar, true);
				position_voiture = position;
			}
		};
		listDpt.setOnItemClickListener(mListener);
		// Gestion de la notification Radar Mobile
		if (prefs.getString("Show_Icon", "Off").equals("On")) {
			// Build And Send Notification
			int resourceId;
			// When Show_Icon is On, an ongoing notification reopens MainActivity; its tag Title
			// and id 2 match the cancel in onDestroy. Lollipop and later use a separate small
			// icon.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				resourceId = R.drawable.ic_notification;
			} else {
				resourceId = R.drawable.ic_launcher;
			}
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context).setSmallIcon(resourceId).setContentTitle(getText(R.string.app_name))
					.setContentText("Appuyer ici pour retourner à l'application");

			Intent resultIntent = new Intent(context, MainActivity.class);
			// CLEAR_TOP with SINGLE_TOP brings back an existing MainActivity instead of stacking a
			// new one.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pendingIntent);
			Notification notification = mBuilder.build();
			// The ongoing and no-clear flags stop the user from swiping the notification away.
			notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

			// Sets an ID for the notification
			int mNotificationId = 2;
			// Gets an instance of the NotificationManager service
			NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
			// Builds the notification and issues it.
			mNotifyMgr.notify("Title", mNotificationId, notification);
		}

		// Each of these server queries runs through its own DBServiceQueryFragment, with this
		// fragment passed in; fillDb has already started the alert query.
		isLastVersion();
		isLastMessage();
		getNiveauAlerte();
		// Bound before the receiver is registered, because the UPDATE_WATCHERS branch writes to it
		// without a null check.
		textNbWatchers = (TextView) view.findViewById(R.id.watcherText);
		IntentFilter filter = new IntentFilter();
		filter.addAction("UPDATE_WATCHERS");
		filter.addAction("SPEED_START");
		filter.addAction("SPEED_STOP");
		LocalBroadcastManager.getInstance(context).registerReceiver(mHandleMessageReceiver, filter);

		// Any earlier alarm is cancelled before a new repeating one is set. The interval is
		// pingDelai minutes (default 5, so 300000 ms), and the trigger time of 1000 ms after the
		// epoch is already past.
		Intent i = new Intent(context, MyAlarmService.class);
		AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		if (pendingIntent != null)
			alarmManager.cancel(pendingIntent);
		pendingIntent = PendingIntent.getService(context, 0, i, 0);
		alarmManager.setRepeating(AlarmManager.RTC, 1000, prefs.getInt("pingDelai", 5) * 60 * 1000, pendingIntent);

		// The speedometer runs by default; isSpeedActive set to false hides its panel.
		if (prefs.getBoolean("isSpeedActive", true)) {
			speedListener();
		} else {
			((RelativeLayout) view.findViewById(R.id.speedRelativeLayout)).setVisibility(View.GONE);
		}

		IntentFilter filtertextToSpeech = new IntentFilter();
		filtertextToSpeech.addAction("LOAD_TEXTTOSPEECH");
		Intent intentBroadcast = new Intent("LOAD_TEXTTOSPEECH");
		LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadcast);

		voiceRecognition = (Button) view.findViewById(R.id.buttonVoiceRecognition);
		voiceRecognition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts recognition with the main command code 6868, whose result is parsed in
				// onActivityResult.
				SpeechRecognitionHelper.run(RadarMainFragment.this, 6868);
			}
		});

		if (prefs.getBoolean("isVoiceRecognitionActive", false)) {
			voiceRecognition.setVisibility(View.VISIBLE);
		} else {
			voiceRecognition.setVisibility(View.GONE);
		}
		// Created only when no earlier instance made one; later fragments reuse it.
		if (mTts == null) {
			mTts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
				@Override
				public void onInit(int status) {
					// status can be either TextToSpeech.SUCCESS or TextToSpeech.ERROR.
					if (status == TextToSpeech.SUCCESS) {
						// Note that a language may not be available, and the result will indicate this.

						Locale loc = Locale.getDefault();
						try {

							// The default locale is applied only when both its language and
							// country are available; otherwise the engine keeps its own language.
							int result = mTts.isLanguageAvailable(loc);
							if (result == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
								mTts.setLanguage(loc);
							}
						} catch (IllegalArgumentException e) {
							// Language data is corrupt or otherwise broken.
							return;
						}

						// Each spoken prompt carries an utterance id, and when it finishes the
						// matching recognition request is started. 6869 (confirm a vehicle), 6870
						// (retry question) and 6872 (pick a number) reopen with the same code.
						// 6871 loops back to the main command code 6868. The engine outlives this
						// fragment, so the request goes to the one now shown, rma.
						mTts.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
							@Override
							public void onUtteranceCompleted(String utteranceId) {
								// utteranceId is the same String that was passed to speak()

								if (utteranceId.equals("6869")) {
									SpeechRecognitionHelper.run(rma, 6869);
								} else if (utteranceId.equals("6870")) {
									SpeechRecognitionHelper.run(rma, 6870);
								} else if (utteranceId.equals("6871")) {
									SpeechRecognitionHelper.run(rma, 6868);
								} else if (utteranceId.equals("6872")) {
									SpeechRecognitionHelper.run(rma, 6872);
								}
							}
						});

					}
				}
			});
		}
		// Pushed alerts are spoken by this same engine
		MyGcmListenerService.mTts = mTts;

		// Without this call onCreateOptionsMenu is not invoked for this fragment.
		setHasOptionsMenu(true);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.radar_main, menu);

		// The auto button starts with the location icon and switches to a close icon while auto
		// mode runs.
		dptAuto = menu.findItem(R.id.action_auto_update);
		dptAuto.setIcon(android.R.drawable.ic_menu_mylocation);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			dptAuto.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		// One listener serves both menu items and dispatches on item id; other ids return false so
		// the host can handle them.
		final MenuItem.OnMenuItemClickListener menuItemClickListener = new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				int menuItemId = item.getItemId();
				if (menuItemId == R.id.action_auto_update) {
					if (textViewDptChoice == null) {
						textViewDptChoice = (TextView) view.findViewById(R.id.textViewDptChoice);
					}
					// Turning auto mode off stops the shared updates, re-enables the spinner and
					// restores the label, typeface and icon.
					if (isRequestActive) {
						if (!isAlertActive) {
							if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
								return false;
						}
						lManager.removeUpdates(RadarMainFragment.this);
						dptChoice.setEnabled(true);
						isRequestActive = false;
						textViewDptChoice.setText(R.string.Dpt_Choice);
						textViewDptChoice.setTypeface(Typeface.DEFAULT);
						dptAuto.setIcon(android.R.drawable.ic_menu_mylocation);

					} else {
						if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
							return false;
						// With minTime 0 and minDistance 1000 m, a new fix arrives after each
						// kilometre moved.
						lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 1000, RadarMainFragment.this);

						// The spinner is locked while the department follows the position.
						dptChoice.setEnabled(false);
						isRequestActive = true;
						textViewDptChoice.setText(R.string.Auto_Choice);
						textViewDptChoice.setTypeface(Typeface.DEFAULT_BOLD);
						dptAuto.setIcon(android.R.drawable.ic_menu_close_clear_cancel);

					}
					return true;
				} else if (menuItemId == R.id.action_add_car) {
					// "Position" is 1-based in DptListAdd, so "Tous" and "Mes dpts préférés" give 0
					Intent addCar = new Intent(getActivity(), AddCarActivity.class);
					addCar.putExtra("Position", Arrays.asList(getResources().getStringArray(R.array.DptListAdd)).indexOf(dptChoice.getSelectedItem()) + 1);
					startActivity(addCar);
					return true;
				} else {
					return false;
				}
			}
		};
		dptAuto.setOnMenuItemClickListener(menuItemClickListener);
		addCarBtn = menu.findItem(R.id.action_add_car);
		addCarBtn.setOnMenuItemClickListener(menuItemClickListener);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
		// Called by the spinner for a user choice and after setSelection; each call rebuilds the
		// list adapter.
		this.position = position;

		String itemText = parentView.getItemAtPosition(position).toString();

		boolean all = false;

		if (itemText.contains("Tous")) {
			all = true;
		}

		// Obtenir le departement
		String departement = "";
		// Entries begin with the department code, so the first three characters trimmed give it:
		// an entry starting "69 " gives 69. Tous leaves an empty code.
		if (!all && !itemText.contains("Mes dpts préférés"))
			departement = itemText.substring(0, 3).trim();

		if (!itemText.contains("Mes dpts préférés")) {
			List<Radar> radarList = rsl.getRadars(departement);
			RadarListAdapter radarListAdapter = new RadarListAdapter(context, radarList);
			listDpt.setAdapter(radarListAdapter);
		} else {
			// Builds a quoted comma list from every entry from index 2 on; entries starting "69 "
			// and "13 " give '69','13', plus a trailing comma.
			String result = "";
			for (int i = 2; i < dptChoice.getCount(); i++) {
				String itemGen = (String) dptChoice.getItemAtPosition(i);
				result += "'";
				result += itemGen.substring(0, 3).trim();
				result += "'";
				result += ",";
			}
			// The trailing comma is cut off here; the grouped entry only exists with at least one
			// department after it, so the string is never empty at this point.
			String departementList = result.substring(0, result.length() - 1);

			List<Radar> radarList = rsl.getRadarsMultiSelect(departementList);
			RadarListAdapter radarListAdapter = new RadarListAdapter(context, radarList);
			listDpt.setAdapter(radarListAdapter);
		}
		// Restores the scroll row saved in onPause, but only when the new list has that many rows.
		if (firstDptList < listDpt.getCount()) {
			listDpt.setSelection(firstDptList);
		}
	}

	private void fillDb() {

		// The first eight characters of settings.dat are read as a yyyyMMdd date.
		char[] arrayDatePref = new char[8];
		Date datePref = null;
		InputStreamReader inputStreamReader = null;
		FileInputStream fileInputStream = null;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		// Fixed past default used when the file can't be read; the deprecated constructor counts
		// years from 1900 and months from 0.
		datePref = new Date(2000 - 1900, 1, 1);
		try {
			fileInputStream = context.openFileInput("settings.dat");
			inputStreamReader = new InputStreamReader(fileInputStream);
			inputStreamReader.read(arrayDatePref);
			String dateRecup = new String(arrayDatePref);
			datePref = sdf.parse(dateRecup);
		} catch (FileNotFoundException e) {
			storeDate();
		} catch (ParseException e) {
			storeDate();
		} catch (IOException e) {
			// Lecture impossible : on garde la date par defaut
		} finally {
			try {
				if (inputStreamReader != null) {
					inputStreamReader.close();
				}
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
			}
		}
		// sync_frequency is a number of days, default 1, parsed with Integer.valueOf.
		String syncFreq = PreferenceManager.getDefaultSharedPreferences(context).getString("sync_frequency", "1");

		// Incrementer par le nombre de jours en préférence
		Calendar calendarModifier = Calendar.getInstance();
		calendarModifier.setTime(datePref);
		// The next sync is the stored day plus that many days. Since the parsed date is at
		// midnight, a value of 1 with day D stored makes the refresh due once the clock passes the
		// start of day D+1.
		calendarModifier.add(Calendar.DATE, Integer.valueOf(syncFreq));
		calendarModifier.getTime().toString();

		// Date Actuelle
		Date today = new Date();
		Long now = today.getTime();
		// Comparaison
		Long nextSync = calendarModifier.getTimeInMillis();

		// Actualisation des prefs si date depasée
		if ((now - nextSync) > 0) {
			context.deleteFile("settings.dat");
			storeDate();
		}
		// The nearby alert query runs whether or not a refresh was started.
		getRadarsAlert();
	}

	/**
	 * Redraws the list for the current spinner entry after the car table refresh, using the same
	 * department rules as onItemSelected, then closes the refresh dialog.
	 */
	public void processGetRadars(String result) {
		if (listDpt != null) {
			if (dptChoice != null) {
				// On regarde le département sélectionné par l'utilisateur dans le spinner
				String itemText = dptChoice.getItemAtPosition(position).toString();

				boolean all = false;

				if (itemText.contains("Tous")) {
					all = true;
				}

				// Obtenir le departement
				String departement = "";
				if (!all && !itemText.contains("Mes dpts préférés"))
					departement = itemText.substring(0, 3).trim();

				if (!itemText.contains("Mes dpts préférés")) {
					List<Radar> radarList = rsl.getRadars(departement);
					RadarListAdapter radarListAdapter = new RadarListAdapter(getActivity(), radarList);
					listDpt.setAdapter(radarListAdapter);
				} else {
					String result1 = "";
					for (int i = 2; i < dptChoice.getCount(); i++) {
						String itemGen = (String) dptChoice.getItemAtPosition(i);
						result1 += "'";
						result1 += itemGen.substring(0, 3).trim();
						result1 += "'";
						result1 += ",";
					}
					String departementList = result1.substring(0, result1.length() - 1);

					List<Radar> radarList = rsl.getRadarsMultiSelect(departementList);
					RadarListAdapter radarListAdapter = new RadarListAdapter(getActivity(), radarList);
					listDpt.setAdapter(radarListAdapter);
				}
			}
		}
		// Outside the null checks, so the dialog is closed even when the list or spinner is
		// missing.
		dismissProgressDialog();
	}

	private void getRadarsAlert() {
		// Starts the GET_RADARSALERT query with this fragment passed in.
		DBServiceQueryFragment dbServiceQuery = new DBServiceQueryFragment(context, this);
		dbServiceQuery.execute("GET_RADARSALERT");
	}

	/**
	 * Parses the alert reply, a JSON object whose results array holds plate, latitude, longitude,
	 * date and merci strings, and registers with RadarListAdapter each plate near the user's last
	 * passive fix.
	 */
	public void processGetRadarsAlert(String result) {
		JSONArray radars = null;
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				radars = jsonObj.getJSONArray("results");

				// Without location access the method returns before the plates are cleared, so the
				// previous alerts stay.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (!canAccessLocation()) {
						return;
					}
				}

				if (getActivity() != null && (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED))
					return;

				if (getActivity() == null) {
					return;
				}
				LocationManager lManager =
					(LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				// PASSIVE_PROVIDER gives the last fix any app obtained without starting GPS; it
				// may be null.
				Location locationGPS = lManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

				// Earlier alerts are cleared before the new set is added.
				RadarListAdapter.removePlates();

				for (int i = 0; radars != null && i < radars.length(); i++) {
					JSONObject c = radars.getJSONObject(i);
					String plaque = c.getString("plaque");
					double latitude = Double.valueOf(c.getString("latitude"));
					double longitude = Double.valueOf(c.getString("longitude"));
					String dateStr = c.getString("date");
					String merciStr = "0";
					if (c.getString("merci") != null)
						merciStr = c.getString("merci");
					// kk is the 1 to 24 hour field; an unparsable date leaves null in the alert
					// info.
					DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
					Date date = null;
					try {
						date = dateFormat.parse(dateStr);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// Calcul distance
					Location locationRadar = new Location("gps");
					locationRadar.setLatitude(latitude);
					locationRadar.setLongitude(longitude);

					// Without a fix the distance is 9000000 m, so a plate is kept only if the
					// preference is at least 9000 km.
					float distance = 9000000;
					if (locationGPS != null) {
						distance = locationGPS.distanceTo(locationRadar);
					}
					//Ajout pref
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
					// prefered_distance is in km; the default of 50 gives a limit of 50000 m.
					String distancePref = prefs.getString("prefered_distance", "50");

					// Ajouter la plaque seulement si elle est à moins de x km de l'utilisateur passé en param
					if (distance <= Float.valueOf(distancePref) * 1000) {
						RadarAlertInfo radarAlertInfo = new RadarAlertInfo();
						radarAlertInfo.date = date;
						radarAlertInfo.latitude = latitude;
						radarAlertInfo.longitude = longitude;
						radarAlertInfo.merci = 0;
						try {
							// A non-numeric merci keeps 0.
							radarAlertInfo.merci = Integer.valueOf(merciStr);
						} catch (NumberFormatException e) {

						}

						RadarListAdapter.addPlate(plaque, radarAlertInfo);
					}

				}
				// The rows on screen are rebound with the new alerts
				if (RadarListAdapter.rla != null) RadarListAdapter.rla.notifyDataSetChanged();

			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Appends today's yyyyMMdd to settings.dat and then, even if writing failed, shows a progress
	 * dialog and starts the GET_RADARS refresh.
	 */
	private void storeDate() {
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		try {
			// MODE_APPEND creates the file if needed and writes after its current content
			fileOutputStream = context.openFileOutput("settings.dat", Context.MODE_APPEND);
			outputStreamWriter = new OutputStreamWriter(fileOutputStream);
			Date date = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
			String dateDuJour = sdf.format(date);
			outputStreamWriter.write(dateDuJour);
			outputStreamWriter.flush();
		} catch (IOException e) {
			// Echec d'ecriture : la mise a jour est lancee quand meme
		} finally {
			try {
				if (outputStreamWriter != null) {
					outputStreamWriter.close();
				}
				if (fileOutputStream != null) {
					fileOutputStream.close();
				}
			} catch (IOException e) {
			}
		}
		// Lancement de la requete de mise a jour
		dismissProgressDialog();
		// The earlier dialog is dismissed just before this, so the field never drops a dialog that
		// is still showing.
		progressDialog = ProgressDialog.show(getActivity(), "", " MàJ Radars, merci de patienter", true);
		DBServiceQueryFragment dbServiceQuery = new DBServiceQueryFragment(context, this);
		dbServiceQuery.execute("GET_RADARS");
	}

	/**
	 * Serves two modes on the same listener: a pending alert is checked against the car's
	 * department and then sent or refused, and in auto mode the displayed department follows the
	 * fix.
	 */
	@Override
	public void onLocationChanged(Location loc) {
		location = loc;
		Geocoder geoCoder = new Geocoder(context, Locale.getDefault());

		if (isAlertActive) {
			try {
				// Reverse geocoding blocks the calling thread and can throw IOException, in which
				// case nothing is sent.
				List<Address> addresses = geoCoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 15);
				if (addresses != null && addresses.size() >= 1) {
					Address address = addresses.get(0);
					// Only French addresses are handled; the department is the first two digits of
					// the postal code, so 69003 gives 69.
					if (address.getCountryCode().toUpperCase().equals(Locale.FRANCE.getCountry())) {
						String dpt = "";
						if (address.getPostalCode() != null) {
							dpt = address.getPostalCode().substring(0, 2);
						}
						// The alert is sent only when the fix's department is the car's own or a
						// neighbour according to DepartmentNeighbour; without a car, 00 is passed.
						if (DepartmentNeighbour.isNeighbour(radarToWarn != null ? radarToWarn.getDpt() : "00", dpt)) {
							sendAlert();
						} else {
							AlertDialog.Builder waitDialog = new AlertDialog.Builder(view.getContext());
							waitDialog.setCustomTitle(getActivity().getLayoutInflater().inflate(R.layout.radar_cancel_dialog, null));
							waitDialog.setMessage("Vous etes actuellement trop loin du departement de cette voiture.\n Demande non envoyée");
							waitDialog.setPositiveButton("Fermer", new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
							waitDialog.show();
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// This is reached whether the alert was sent or refused, or the fix was outside
			// France. In auto mode the updates go on, since they drive the department.
			isAlertActive = false;
			if (!isRequestActive) {
				if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
					return;
				lManager.removeUpdates(this);
			}
		}

		if (isRequestActive) {
			try {
				// Two results are requested; only the first is used.
				List<Address> addresses = geoCoder.getFromLocation(loc.getLatitude(), loc.getLongitude(), 2);
				if (addresses != null && addresses.size() >= 1) {
					Address address = addresses.get(0);
					if (address.getCountryCode().toUpperCase().equals(Locale.FRANCE.getCountry())) {
						String dpt = "";
						if (address.getPostalCode() != null) {
							dpt = address.getPostalCode().substring(0, 2);
						}
						String itemDpt;
						itemDpt = (String) dptChoice.getItemAtPosition(position);
						itemDpt = itemDpt.substring(0, 3).trim();

						// Reloads only for a two-character code above zero that differs from the
						// entry shown. The spinner is then moved to the matching entry, found with
						// the same three-character prefix rule.
						if (dpt.length() == 2 && Integer.valueOf(dpt) > 0 && !dpt.equals(itemDpt)) {

							// The store is opened for reading around this single query.
							rsl.open("READ");

							List<Radar> radarList = rsl.getRadars(dpt);
							rsl.close();
							RadarListAdapter radarListAdapter = new RadarListAdapter(context, radarList);
							listDpt.setAdapter(radarListAdapter);

							for (int i = 0; i < dptChoice.getCount(); i++) {
								String string = (String) dptChoice.getItemAtPosition(i);
								String dpta = string.substring(0, 3).trim();
								if (dpta.equals(dpt)) {
									dptChoice.setSelection(i);
									// position is updated as well, so onPause saves the department
									// that auto mode chose.
									position = i;
									break;
								}
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {
		// A disabled provider sends the user to the location settings screen.
		Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		if (getActivity() != null) {
			getActivity().startActivity(callGPSSettingIntent);
		}
	}

	@Override
	public void onDestroy() {
		// The refresh dialog is closed first so it doesn't outlive the window.
		dismissProgressDialog();
		super.onDestroy();
		// The next list's adapter starts the merci polling again, with its own context.
		RadarListAdapter.cancelTimer();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(mHandleMessageReceiver);

		// Location updates, speed updates and the ongoing notification are stopped only when the
		// activity is finishing, not when it is being recreated.
		if (getActivity().isFinishing()) {
			if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				return;
			lManager.removeUpdates(this);
			// Get instance of NotificationManager from current Context
			NotificationManager mNotifyMgr = (NotificationManager) getActivity().getSystemService(Activity.NOTIFICATION_SERVICE);
			// Cancels the notification specified by the ID.
			int mNotificationId = 2;
			// The tag and id match the ones used to post the notification in onCreateView.
			mNotifyMgr.cancel("Title", mNotificationId);

			if (speedManager != null)
				speedManager.removeUpdates(speedLocationListener);

		}
		AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
		// The ping alarm is cancelled here, and the next onCreateView schedules it again.
		alarmManager.cancel(pendingIntent);
	}

	/**
	 * Posts the plate with the last fix's coordinates and MainActivity.gcmId; it is called from
	 * onLocationChanged after location has been set.
	 */
	private void sendAlert() {
		if (radarToWarn == null)
			return;

		Location loc = location;
		DBServiceQueryFragment dbServiceQuery = new DBServiceQueryFragment(context, this);
		dbServiceQuery.execute("POST_RADARSALERT", radarToWarn.getPlaque(), String.valueOf(loc.getLatitude()), String.valueOf(loc.getLongitude()), MainActivity.gcmId);

	}

	private void isLastVersion() {
		DBServiceQueryFragment dbServiceQuery = new DBServiceQueryFragment(context, this);
		dbServiceQuery.execute("GET_CURRENT_VERSION");
	}

	/**
	 * Prompts for an update through RadarNotification when the server's version string is later
	 * than the installed versionName.
	 */
	public void processIsLastVersion(String result) {
		boolean isLastVersion = true;
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				String version = (String) jsonObj.get("version");
				PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				// Versions are compared number by number, so 1.10 is after 1.9; the prompt appears
				// only when the server's is after the installed one. A null result counts as up to
				// date, and a parse error shows nothing.
				String[] server = version.split("\\."), installed = pInfo.versionName.split("\\.");
				int compare = 0;
				// For 2.0 against 2.0.1, the missing part counts as 0 and the third comparison
				// gives 0 < 1, so compare is -1 and no prompt appears.
				for (int i = 0; compare == 0 && i < Math.max(server.length, installed.length); i++)
					compare = Integer.compare(i < server.length ? Integer.parseInt(server[i]) : 0, i < installed.length ? Integer.parseInt(installed[i]) : 0);
				isLastVersion = compare <= 0;
			} catch (Exception e) {
				return;
			}
		}

		if (!isLastVersion) {
			Intent radarNotification = new Intent(context, RadarNotification.class);
			radarNotification.putExtra("Title", "Information");
			radarNotification.putExtra("ThanksButton", "MàJ");
			radarNotification.putExtra("Message", "Vous n'avez pas la derniere version de l'application, merci de la mettre à jour.");
			// Adding the current time to the action makes each launch's intent distinct.
			radarNotification.setAction("net.quanelix.radarmobilemobile.Information" + (new Date()).toString());
			startActivity(radarNotification);
		}
	}

	private void isLastMessage() {
		DBServiceQueryFragment dbServiceQuery = new DBServiceQueryFragment(context, this);
		dbServiceQuery.execute("GET_CURRENT_MESSAGE");
	}

	/**
	 * Shows the server's message once. Its MD5 is compared with the hash stored under lastMessage,
	 * and a differing hash is saved before the message is shown, so the message reappears only
	 * when its text changes.
	 */
	public void processIsLastMessage(String result) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// A failed request shows nothing and keeps the stored hash.
		boolean isLastMessage = result == null;
		String message = "";
		String lastMessage = "";
		if (result != null) {
			try {
				JSONObject jsonObj = new JSONObject(result);
				message = (String) jsonObj.get("message");
				String storedMessage = prefs.getString("lastMessage", "");
				lastMessage = Tools.md5(message);
				isLastMessage = lastMessage.equals(storedMessage);
			} catch (Exception e) {
				return;
			}
		}
		if (!isLastMessage) {
			prefs.edit().putString("lastMessage", lastMessage).commit();
			Intent radarNotification = new Intent(context, RadarNotification.class);
			radarNotification.putExtra("Title", "Information");
			radarNotification.putExtra("Message", message);
			radarNotification.setAction("net.quanelix.radarmobilemobile.Information" + (new Date()).toString());
			startActivity(radarNotification);
		}
	}

	private void getNiveauAlerte() {
		DBServiceQueryFragment dbServiceQuery = new DBServiceQueryFragment(context, this);
		dbServiceQuery.execute("GET_ALERTLEVEL");
	}

	/**
	 * Shows a traffic-light image from alertLevel: 1 is green, 2 is orange and any other number is
	 * red. A missing or non-integer key, or unparsable JSON, hides the image, and a null result
	 * leaves it as it is.
	 */
	public void processGetNiveauAlerte(String result) {

		ImageView imagePhare = (ImageView) view.findViewById(R.id.imageViewTrafic);
		if (result != null) {

			try {

				JSONObject jsonObj = new JSONObject(result);
				try {
					Integer niveauAlerte = jsonObj.getInt("alertLevel");
					imagePhare.setVisibility(View.VISIBLE);
					if (niveauAlerte == 1) {
						imagePhare.setImageResource(R.drawable.feu_vert);
					} else if (niveauAlerte == 2) {
						imagePhare.setImageResource(R.drawable.feu_orange);
					} else {
						imagePhare.setImageResource(R.drawable.feu_rouge);
					}
				} catch (Exception e) {
					imagePhare.setVisibility(View.GONE);
					return;
				}

			} catch (JSONException e) {
				imagePhare.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onPause() {
		// Releases the lock taken in onResume so the screen can turn off while the fragment is not
		// in front.
		wakeLock.release();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Saves the spinner index and the first visible row for the next creation.
		prefs.edit().putInt("dptUserSelected", position).commit();
		firstDptList = listDpt.getFirstVisiblePosition();
		dismissProgressDialog();
		super.onPause();
	}

	@Override
	public void onResume() {
		stopped = false;
		wakeLock.acquire();
		super.onResume();
	}

	@Override
	public void onStop() {
		stopped = true;
		super.onStop();
	}

	@Override
	public void onStart() {
		stopped = false;
		super.onStart();
	}

	/**
	 * Shows the current GPS speed in km/h, and does nothing without fine location.
	 */
	private void speedListener() {

		if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			return;
		}

		vitesse = (TextView) view.findViewById(R.id.vitesse);

		speedManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A listener from an earlier call is replaced, not left running.
		if (speedLocationListener != null)
			speedManager.removeUpdates(speedLocationListener);
		speedLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// getSpeed is in m/s, so multiplying by 3600 and dividing by 1000 gives km/h,
				// truncated: 13.9 m/s gives 50.
				int speed = (int) ((location.getSpeed() * 3600) / 1000);
				vitesse.setText(String.valueOf(speed));
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;
		// minTime and minDistance of 0 deliver every fix the GPS produces.
		speedManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, speedLocationListener);
	}

	// Vocal Recognition

	/**
	 * Handle the results from the recognition activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 6868 parses a command, either listing a department's cars or flagging a car by
		// plate.
		if (requestCode == 6868 && resultCode == Activity.RESULT_OK) {
			// Fill the list view with the strings the recognizer thought it could have heard
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				Toast.makeText(context, matches.get(0), Toast.LENGTH_LONG).show();
				String phrase = matches.get(0);
				// All three words are required; the phrase tous les départements selects entry 0.
				if (phrase.contains("liste") && phrase.contains("véhicule") && phrase.contains("département")) {
					if ((phrase.contains("tous les départements"))) {
						dptChoice.setSelection(0);
					} else {
						int lenPhrase = phrase.length();
						// "département" is 11 characters, so skipping 12 also drops the following
						// space; a phrase ending on that word leaves an empty rest. The rest is
						// matched against the spinner entries, and if none contains it the
						// selection is unchanged.
						String nomDep = phrase.substring(Math.min(phrase.indexOf("département") + 12, lenPhrase), lenPhrase);
						boolean trouve = false;

						int count = dptChoice.getAdapter().getCount();
						getResources().getStringArray(R.array.DptListAdd);
						int i = 0;
						for (i = 0; i < count; i++) {
							String dep = dptChoice.getAdapter().getItem(i).toString();
							// The first entry whose text contains the spoken rest is chosen; an
							// empty rest is contained in every entry, so entry 0 is selected.
							if ((dep.contains(nomDep))) {
								trouve = true;
								break;
							}
						}
						if (trouve) {
							dptChoice.setSelection(i);
						}
					}
				} else if (phrase.contains("signaler") && phrase.contains("véhicule")) {
					int lenPhrase = phrase.length();
					String debutIndex = " ";
					// The plate is taken as the last word of the phrase.
					String plaque = phrase.substring(phrase.lastIndexOf(debutIndex) + 1, lenPhrase);
					if (plaque.length() < 3 && plaque.length() > 0) {
						// Short plates are padded to three characters with leading zeros: 7
						// becomes 007 and 42 becomes 042.
						plaque = ("00".substring(0, 3 - plaque.length())) + plaque;
					}

					// The plate is wrapped in % on both sides for a pattern search.
					plaque = "%" + plaque + "%";
					List<Radar> listRadars = rsl.getRadarsByPlaque(plaque);
					// On reessaie sans le dernier caractere de la plaque
					if (listRadars == null || listRadars.size() <= 0) {
						// The retry removes the closing % and the last plate character, so %042%
						// becomes %04.
						plaque = plaque.substring(0, plaque.length() - 2);
						listRadars = rsl.getRadarsByPlaque(plaque);
					}

					// One match asks for confirmation with utterance 6869; several are read out
					// with numbers and stored in plaques for request 6872; no match asks whether
					// to retry, with 6870.
					if (listRadars != null && listRadars.size() > 0) {
						if (listRadars.size() == 1) {
							vocalRadar = listRadars.get(0);
							if (mTts != null) {
								HashMap<String, String> myHashAlarm = new HashMap<String, String>();
								myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6869");
								mTts.speak("Voulez vous vraiement signaler le véhicule " + vocalRadar.getPlaque(), TextToSpeech.QUEUE_ADD, myHashAlarm);
							}
						}
						if (listRadars.size() > 1) {
							if (mTts != null) {
								plaques = new Radar[listRadars.size()];
								String numbers = "Plusieurs résultats trouvés. Veuillez dire ";
								int i = 0;
								// The spoken numbers start at 1, one more than the car's index in
								// plaques.
								for (i = 0; i < listRadars.size(); i++) {
									vocalRadar = listRadars.get(i);
									numbers += (i + 1) + " pour le véhicule " + vocalRadar.getPlaque() + ",";
									plaques[i] = vocalRadar;
								}
								HashMap<String, String> myHashAlarm = new HashMap<String, String>();
								myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6872");
								mTts.speak(numbers, TextToSpeech.QUEUE_ADD, myHashAlarm);
							}
						}
					} else {
						if (mTts != null) {
							HashMap<String, String> myHashAlarm = new HashMap<String, String>();
							myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6870");
							mTts.speak("Désolé je nez pas compris. Voulez-vous reéssayé ?", TextToSpeech.QUEUE_ADD, myHashAlarm);

						}
					}
				}
			}

		} else if (requestCode == 6869 && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				// non is checked first, so an answer containing both words counts as no; oui
				// starts the alert without the dialog.
				String choice = matches.get(0);
				if (choice.contains("non")) {
					if (mTts != null) {
						mTts.speak("Bien je ne fais rien", TextToSpeech.QUEUE_ADD, null);
					}
				} else if (choice.contains("oui")) {
					if (mTts != null) {
						mTts.speak("D'accord je lance l'alerte", TextToSpeech.QUEUE_ADD, null);
					}
					// With false, radarAlert requests GPS at once, and the plate is sent on the
					// next fix if its department fits.
					this.radarAlert(vocalRadar, false);
				}
			}
		} else if (requestCode == 6870 && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				String choice = matches.get(0);
				// A yes plays the 6871 prompt, and its completion reopens the main command.
				if (choice.contains("non")) {
					if (mTts != null) {
						mTts.speak("Bien, au revoir", TextToSpeech.QUEUE_ADD, null);
					}
				} else if (choice.contains("oui")) {
					if (mTts != null) {
						HashMap<String, String> myHashAlarm = new HashMap<String, String>();
						myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6871");
						mTts.speak("Bien, veuillez éssayé à nouveau.", TextToSpeech.QUEUE_ADD, myHashAlarm);
					}
				}
			}
		} else if (requestCode == 6872 && resultCode == Activity.RESULT_OK) {
			ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			if (matches.size() > 0) {
				String choice = matches.get(0);
				int index = Integer.MAX_VALUE;
				// Any answer containing un counts as 1. Any other text must be a plain number;
				// otherwise index stays Integer.MAX_VALUE, fails the range check and leads to the
				// retry prompt.
				if (choice.contains("un")) {
					choice = "1";
				}

				try {
					index = Integer.valueOf(choice);
				} catch (NumberFormatException e) {
				}
				// Valid choices run from 1 to plaques.length.
				if (index >= 1 && index <= plaques.length) {
					if (mTts != null) {
						vocalRadar = plaques[index - 1];
						HashMap<String, String> myHashAlarm = new HashMap<String, String>();
						myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6869");
						mTts.speak("Voulez vous vraiement signaler le véhicule " + plaques[index - 1].getPlaque(), TextToSpeech.QUEUE_ADD, myHashAlarm);
					}
				} else {
					if (mTts != null) {
						HashMap<String, String> myHashAlarm = new HashMap<String, String>();
						myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "6870");
						mTts.speak("Désolé je nez pas compris. Voulez-vous reéssayé ?", TextToSpeech.QUEUE_ADD, myHashAlarm);

					}

				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Static, so the engine and its language setting survive fragment recreation; onCreateView
	 * also hands it to MyGcmListenerService.
	 */
	private static TextToSpeech mTts;

	/**
	 * Starts flagging a car. With dialog true the user confirms first and GPS is requested on Oui;
	 * with false GPS is requested at once. isAlertActive is set immediately, so a second call
	 * while one is pending offers to cancel instead.
	 */
	private void radarAlert(final Radar car, boolean dialog) {
		if (isAlertActive) {
			AlertDialog.Builder waitDialog = new AlertDialog.Builder(getActivity());
			waitDialog.setCustomTitle(getActivity().getLayoutInflater().inflate(R.layout.radar_attention_dialog, null));
			waitDialog.setMessage("Une alerte est déjà en cours d'envoi.");
			waitDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			waitDialog.setNegativeButton("Annuler l'envoi", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Cancelling clears the flag and stops the shared updates unless auto mode
					// still needs them.
					if (isAlertActive) {
						isAlertActive = false;
						if (!isRequestActive) {
							if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
								return;
							lManager.removeUpdates(RadarMainFragment.this);
						}
					}
					dialog.cancel();
				}
			});

			waitDialog.show();
		} else {
			isAlertActive = true;
			if (!dialog) {
				// Set here because no dialog will set it on this path.
				radarToWarn = car;
				lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
			} else {
				AlertDialog.Builder waitDialog = new AlertDialog.Builder(getActivity());
				View layoutDlg = getActivity().getLayoutInflater().inflate(R.layout.radar_alert_dialog, null);
				waitDialog.setCustomTitle(layoutDlg);
				waitDialog.setMessage("Signaler la voiture " + car.getPlaque() + " ?");
				// image and isImageFitToScreen are instance fields, so the click listener can
				// switch the photo between its natural size and the full dialog size.
				image = (ImageView) layoutDlg.findViewById(R.id.imageViewRadar);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (isImageFitToScreen) {
							isImageFitToScreen = false;
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER_HORIZONTAL;
							image.setLayoutParams(lp);
							image.setAdjustViewBounds(true);
						} else {
							isImageFitToScreen = true;
							LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
							lp.gravity = Gravity.NO_GRAVITY;
							image.setLayoutParams(lp);
							image.setAdjustViewBounds(true);
						}
					}
				});

				// Photos load from the app's external pictures folder when external storage is
				// writable, and from the private imageDir otherwise.
				if (car.getPhoto() != null && !car.getPhoto().equals("")) {
					if (Tools.isExternalStorageWritable()) {
						File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
						Tools.loadImage(image, car, dir, context);
					} else {
						File dir = new ContextWrapper(context).getDir("imageDir", Context.MODE_PRIVATE);
						Tools.loadImage(image, car, dir, context);
					}
				} else {
					image.setVisibility(View.GONE);
				}
				waitDialog.setPositiveButton("Oui", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The car is read again from the list at position_voiture rather than
						// taken from the car argument.
						radarToWarn = (Radar) listDpt.getItemAtPosition(position_voiture);
						// In auto mode updates are already flowing to this same listener, so the
						// next fix handles the alert.
						if (!isRequestActive) {
							if (ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
								return;
							lManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, RadarMainFragment.this);
						}
						dialog.cancel();
					}

				});
				waitDialog.setNegativeButton("Non", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Non clears the flag; no updates have been requested yet on this path.
						isAlertActive = false;
						dialog.cancel();
					}
				});

				waitDialog.show();
			}
		}
	}

	/**
	 * Checks against mActivity, which onAttach sets, so the result is valid only after attachment.
	 */
	private boolean hasPermission(String perm) {
		return (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(mActivity, perm));
	}

	private boolean canAccessLocation() {

		// Either fine or background location counts as access.
		return (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		// 1337 is the code used by requestLocationPermission. If access is still missing, the user
		// is told why, and the button finishes the activity and opens the app's settings page.
		if (requestCode == 1337) {

			if (!canAccessLocation()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setMessage("Cette application necessite la localisation pour fonctionner. \nElle a besoin de la localisation en arriere plan afin de vous afficher les alertes en fonction de votre position.");
				builder.setTitle("Attention usage de votre localisation");
				builder.setPositiveButton("Modifier les droits", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						getActivity().finish();
						Intent appInfo = new Intent();
						// NEW_TASK is needed because context is the base context, not an Activity.
						appInfo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						appInfo.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						appInfo.setData(Uri.fromParts("package", context.getPackageName(), null));
						context.startActivity(appInfo);
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}

	private void requestLocationPermission() {
		boolean fgLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

		if (fgLocation) {
			// If fine location is held, only background location is requested; otherwise both are
			// requested together, or fine alone from Android 11. Both requests use code 1337,
			// handled in onRequestPermissionsResult.
			boolean bgLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
			if (bgLocation) {
				return;
			}
			ActivityCompat.requestPermissions(mActivity, new String[] {
				Manifest.permission.ACCESS_BACKGROUND_LOCATION
			}, 1337);
			return;
		}
		// From Android 11 a request holding background location next to fine location is
		// ignored, so fine location is asked alone there, and background location on a later tap.
		ActivityCompat.requestPermissions(mActivity, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION
		} : new String[] {
			Manifest.permission.ACCESS_FINE_LOCATION,
			Manifest.permission.ACCESS_BACKGROUND_LOCATION
		}, 1337);
		return;

	}

	/**
	 * Explains the use of location; Authoriser starts the permission requests and Non merci closes
	 * the activity.
	 */
	private void dialogPermissions() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage("Cette application necessite la localisation pour fonctionner. \nLa localisation en arriere plan sert pour afficher les alertes en fonction de votre position.");
		builder.setTitle("Attention usage de votre localisation");
		builder.setPositiveButton("Authoriser", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				requestLocationPermission();
			}
		});
		builder.setNegativeButton("Non merci", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				getActivity().finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for permission checks and requests, which need the activity.
		mActivity = activity;
	}

	ImageView image;
	boolean isImageFitToScreen = false;

	/**
	 * Does nothing when no dialog exists or it is already closed; called before a new one is shown
	 * and on pause and destroy.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

}
