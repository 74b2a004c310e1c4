/*
 * Shows a list of radar entries and marks the rows whose plate is in a shared static alert map,
 * keyed by plate, that has not yet expired. A live alert row turns orange, shows its count and
 * offers a button. The button raises the count locally and posts it through
 * DBServiceQueryFragment. A static timer polls the server once a minute for the counts of every
 * dated plate in the map and raises any local count that is lower. When one rises, the newest
 * adapter, held in rla, is told to redraw. Expired plates leave the map only when getView draws
 * their row. Other classes edit the map through the static methods, and RadarMapFragment reads it
 * through getRadars.
 */
package net.quanelix.radarmobilemobile;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;

import net.quanelix.radarmobilemobile.tools.RadarAlertInfo;
import net.quanelix.radarmobilemobilev2.DBServiceQueryFragment;
import net.quanelix.radarmobilemobilev2.MainActivity;
import net.quanelix.radarmobilemobilev2.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadarListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater radarInflater;
	private List<Radar> radars = new ArrayList<Radar>();

	private static int alertLife = 15; // temps de vie des plaques de l'alerte en minutes

	/**
	 * Keyed by plate. It is static, so every adapter instance, the timer task and RadarMapFragment
	 * share one map. The timer thread walks it while holding its lock.
	 */
	private static Map<String, RadarAlertInfo> mapAlert  = Collections.synchronizedMap(new HashMap<String, RadarAlertInfo>());
	private static Timer timer = null;
	private Typeface plateFont = null;
	
	public static RadarListAdapter rla = null;


	public RadarListAdapter(final Context context, List<Radar> radars) {
		// Each new adapter overwrites rla, so the timer's redraw always goes to the most recently
		// built adapter, not to the one whose context the timer captured.
		this.rla = this;
		// With a null context, radars stays the initial empty list, so getCount returns 0.
		if ( context != null) {
			this.context = context;
			this.radars = radars;
			this.radarInflater = LayoutInflater.from(context);
			// plateFont is an instance field and starts as null, so each adapter built with a
			// context loads the font again.
			if ( plateFont == null)
				this.plateFont = Typeface.createFromAsset(context.getAssets(), "fonts/licenseplate.ttf");
		}
		
		// The timer is static, so only the first adapter since cancelTimer creates it. Its task
		// captures that adapter, so polling uses that adapter's context.
		if ( timer == null) {
			// initialisation du timer
			TimerTask task = new TimerTask() {

				@Override
				public void run() {
					Date date;
					boolean expie = false;
					// Collects the keys as a quoted, comma separated list: plates AB and CD give
					// 'AB','CD'.
					String plaques = "";

					// The iterator of a synchronized map must be used under the map's own lock, or
					// a put from addPlate could break the walk.
					synchronized (mapAlert) {
						Iterator<Map.Entry<String,RadarAlertInfo>> it = mapAlert.entrySet().iterator();
					
						while ( it.hasNext() ) {
							Map.Entry<String,RadarAlertInfo> entry = (Map.Entry<String,RadarAlertInfo>)it.next();
							date = entry.getValue().date;
							// Entries without a date are not sent to the server and cannot mark
							// the poll as expired.
							if ( date != null ) {
								Calendar cDate = Calendar.getInstance();
								cDate.setTime(date);
								cDate.add(Calendar.MINUTE, alertLife);
								Date now = new Date();
								// For example, an alert dated 10:00 has a deadline of 10:15 with
								// alertLife 15, so at 10:16 expie is set and this whole poll sends
								// nothing.
								if ( now.getTime() > cDate.getTimeInMillis() ) expie = true;
							
								if ( !plaques.equals("")) plaques += ",";
								plaques += "'"+entry.getKey()+"'";
							}
						}
					}

					// A raised count is redrawn on the main thread, in the list that shows it.
					if ( !plaques.equals("") && !expie && getRadarsAlertMerci(plaques)) {
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								rla.notifyDataSetChanged();
							}
						});
					}
				}
			};

			timer = new Timer();
			// The first run is one second after creation, and later runs follow every 60 seconds
			// at a fixed rate.
			timer.scheduleAtFixedRate(task, 1000, 60000);
		}
	}

	@Override
	public int getCount() {
		if (radars == null) return 0; else return radars.size();
	}

	@Override
	public Object getItem(int position) {
		return radars.get(position);
	}

	@Override
	public long getItemId(int position) {
		return radars.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)  {
		Date date = null;
		RadarHolder holder = new RadarHolder();
		Radar radar = new Radar();

		// A new row is inflated on every call, and convertView is not used.
		View row = radarInflater.inflate(R.layout.item_radar, null);
		final int[] itemBg = new int[]{ Color.parseColor("#F0F0F0"), Color.parseColor("#D2E4FC")};
		// Even positions get the light grey stripe and odd positions the light blue one.
		int idx = position%2;

		row.setBackgroundColor(itemBg[idx]);

		holder.colDpt = (TextView) row.findViewById(R.id.colDpt);
		holder.colMarque = (TextView) row.findViewById(R.id.colMarque);
		holder.imgMarque = (ImageView) row.findViewById(R.id.imageMarque);
		holder.colType = (TextView) row.findViewById(R.id.colType);
		holder.colCouleur = (TextView) row.findViewById(R.id.colCouleur);
		holder.colPlaque = (TextView) row.findViewById(R.id.colPlaque);
		
		if ( this.plateFont != null) holder.colPlaque.setTypeface(plateFont);

		holder.colMerci = (TextView) row.findViewById(R.id.colMerci);
		holder.btnMerci = (Button) row.findViewById(R.id.btnMerci);
		holder.layoutMerci = (LinearLayout) row.findViewById(R.id.LayoutMerci);
		holder.colImage = (ImageView) row.findViewById(R.id.colImage);

		radar = (Radar) this.getItem(position);
		row.setTag(holder);
		// A null item gets a row with its widgets left empty.
		if ( radar == null ) return row;

		holder.colDpt.setText(radar.getDpt());
		holder.colMarque.setText(radar.getMarque());

		// Brand matching ignores case, so "Renault" and "RENAULT" both show the logo; other brands
		// keep the text and hide the image.
		if 		( radar.getMarque().toLowerCase().equals("citroen"))	holder.imgMarque.setImageResource(R.drawable.citroen);
		else if ( radar.getMarque().toLowerCase().equals("renault")) 	holder.imgMarque.setImageResource(R.drawable.renault);
		else if ( radar.getMarque().toLowerCase().equals("peugeot")) 	holder.imgMarque.setImageResource(R.drawable.peugeot);
		else if ( radar.getMarque().toLowerCase().equals("dacia")) 		holder.imgMarque.setImageResource(R.drawable.dacia);
		else if ( radar.getMarque().toLowerCase().equals("vw")) 		holder.imgMarque.setImageResource(R.drawable.vw);
		else if ( radar.getMarque().toLowerCase().equals("ford"))		holder.imgMarque.setImageResource(R.drawable.ford);
		else {
			holder.colMarque.setVisibility(View.VISIBLE);
			holder.imgMarque.setVisibility(View.GONE);
		}
		holder.imgMarque.setBackgroundColor(itemBg[idx]);
		holder.colType.setText(radar.getType());
		holder.colCouleur.setText(radar.getCouleur());
		holder.colPlaque.setText(radar.getPlaque());

		if ( mapAlert.get(radar.getPlaque()) != null ) date = mapAlert.get(radar.getPlaque()).date;
		final boolean isAlert = mapAlert.containsKey(radar.getPlaque());
		
		// A plate with no map entry, or one without a date, keeps the merci widgets as the layout
		// defines them.
		if ( date != null ) {
			// verification de la date d'alerte si elle est expiree
			Calendar cDate = Calendar.getInstance();
			cDate.setTime(date);
			cDate.add(Calendar.MINUTE, alertLife);
			Date now = new Date();
			if ( now.getTime() > cDate.getTimeInMillis() ) {
				// Removing the entry here drops the plate from the shared map, so later polls no
				// longer ask for it and the map fragment no longer shows it.
				mapAlert.remove(radar.getPlaque());

				holder.colMerci.setText("");	
				holder.btnMerci.setVisibility(View.GONE);
				holder.layoutMerci.setVisibility(View.GONE);
			}
			else {
				row.setBackgroundColor(Color.parseColor("#E0741B"));

				holder.colMerci.setText("+"+mapAlert.get(radar.getPlaque()).merci);

				final String fPlaque = radar.getPlaque();
				final RadarAlertInfo info = mapAlert.get(fPlaque); 
				// The button is shown only until this user has thanked, and the click sets
				// dejaMerci.
				if ( !info.dejaMerci && holder.btnMerci != null) {
					holder.btnMerci.setVisibility(View.VISIBLE);
					holder.layoutMerci.setVisibility(View.VISIBLE);
				}

				holder.btnMerci.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The request holds the action, the plate, the alert position and
						// MainActivity.gcmId, in that order.
						String[] params = new String [5];
						params[0]="POST_MERCI";
						params[1]=fPlaque;
						params[2]=String.valueOf(info.latitude);
						params[3]=String.valueOf(info.longitude);
						params[4]=MainActivity.gcmId;

						// The lock on info is the same one that addPlateMerci and the poll use, so
						// a click and a server update cannot overwrite each other's change to
						// merci.
						synchronized (info) {
							info.merci++;
						}
						info.dejaMerci = true;
						holder.btnMerci.setVisibility(View.GONE);
						holder.colMerci.setText("+"+info.merci);
						// The request runs asynchronously and its result is not awaited, so the
						// local count is already raised whatever the server answers.
						new DBServiceQueryFragment(context, null).execute(params);
					}
				});
			}
		}
		return row;

	}

	public static void addPlate(String plaque, RadarAlertInfo info) {
		// A second alert for the same plate replaces the earlier entry, including its count and
		// dejaMerci flag.
		mapAlert.put(plaque, info);
	}
	
	public static void removePlates() {
		mapAlert.clear();
	}
	
	private void removePlate(String plaque) {
		mapAlert.remove(plaque);
	}
	
	public static void addPlateMerci( String plaque ) {
		// An increment for a plate that is not in the map is ignored.
		RadarAlertInfo info = mapAlert.get(plaque);
		if ( info != null ) {
			synchronized (info) {
				info.merci++;
			}
		}
	}

	/**
	 * Stops the polling; the next adapter starts it again with its own context.
	 */
	public static void cancelTimer() {
		if ( timer != null) timer.cancel();
		timer = null;
	}

	private class RadarHolder {
		TextView colDpt;
		TextView colMarque;
		ImageView imgMarque;
		TextView colType;
		TextView colCouleur;
		TextView colPlaque;
		TextView colMerci;
		Button btnMerci;
		LinearLayout layoutMerci;
		ImageView colImage;
	}

	/**
	 * Asks the server for the counts of the quoted plates and waits for the answer on the timer
	 * thread. It returns true only if some local count rose. For example, a local 3 with a server
	 * "5" becomes 5 and returns true, while a server "2" leaves it at 3.
	 */
	private boolean getRadarsAlertMerci( final String plaques) {
		JSONArray jsonarray = null;
		boolean retour = false;

		// Uses this adapter's context, which for the timer is that of the adapter that created it.
		DBServiceQueryFragment fragment = new DBServiceQueryFragment(context, null);
		String [] params = new String [2];
		params[0]="GET_RADARSALERTMERCI";
		params[1]=plaques;

		AsyncTask<String, Integer, String> retFrag = fragment.execute(params);
		String retWs = "";	
		JSONObject json_data = null;
		try {
			retWs = retFrag.get();
		} catch (InterruptedException e) {
			e.printStackTrace();
			return false;
		} catch (ExecutionException e) {
			e.printStackTrace();
			return false;
		}

		// A null reply changes nothing and returns false.
		if ( retWs != null ) {
			try {
				json_data = new JSONObject(retWs);
				jsonarray = json_data.getJSONArray("results");

				if ( jsonarray != null) {
					for (int i = 0; i < jsonarray.length(); i++) {
						json_data = jsonarray.getJSONObject(i);
						String plaque = json_data.getString("plaque");
						String merci = json_data.getString("merci");

						// Plates removed from the map since the poll started are skipped.
						RadarAlertInfo info = mapAlert.get(plaque);
						if ( info != null && merci != null) {
							synchronized (info) {
								if ( info.merci < Integer.valueOf(merci)) {
									info.merci = Integer.valueOf(merci);
									retour = true;
								}
							}
						}
					}
				}

			} catch (NumberFormatException e) {
				e.printStackTrace();
				// Counts raised before the bad value stay raised, but false means no redraw is
				// requested.
				return false;
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
		}

		return retour;
	}
	
	/**
	 * Returns the live shared map itself, so the caller sees, and can change, the adapter's
	 * alerts.
	 */
	static Map<String, RadarAlertInfo> getRadars() {
		return mapAlert;
	}
}
