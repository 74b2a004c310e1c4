package net.quanelix.radarmobilemobilev2;

import android.app.Fragment;
import android.content.Context;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.quanelix.radarmobilemobile.MyAlarmService;
import net.quanelix.radarmobilemobile.Radar;
import net.quanelix.radarmobilemobile.RadarBDD;
import net.quanelix.radarmobilemobile.tools.Tools;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One request to the radar server: a POST of the form fields action (the first argument) and
 * p1..pN (the others, in order) to the server_url setting. The reply body is the result, null on
 * any failure. GET_RADARS also replaces the rows of the local table with the reply's cars. The
 * result is handed to the alarm service or to the fragment that asked for it.
 */
public class DBServiceQueryFragment extends AsyncTask<String, Integer, String> {

	private Context context;
	private Fragment fragment;
	private MyAlarmService mal = null;
	private String action;

	public DBServiceQueryFragment(Context context, Fragment fragment) {
		this.context = context;
		this.fragment = fragment;
	}

	public DBServiceQueryFragment setMal(MyAlarmService mal) {
		this.mal = mal;
		return this;
	}

	@Override
	protected String doInBackground(String... params) {
		action = params[0];
		try {
			String form = "action=" + URLEncoder.encode(action, "UTF-8");
			for (int i = 1; i < params.length; i++) {
				// Sans gcmId encore, le champ part vide
				form += "&p" + i + "=" + URLEncoder.encode(params[i] == null ? "" : params[i], "UTF-8");
			}
			String url = Tools.getServerUrl(context);
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			Tools.copy(connection.getInputStream(), body);
			String result = body.toString("UTF-8");
			if (action.equals("GET_RADARS")) {
				storeRadars(result);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Replaces every row of table_radar with the cars of the reply.
	 */
	private void storeRadars(String result) throws Exception {
		JSONArray results = new JSONObject(result).getJSONArray("results");
		List<Radar> radars = new ArrayList<Radar>();
		for (int i = 0; i < results.length(); i++) {
			JSONObject c = results.getJSONObject(i);
			Radar radar = new Radar();
			radar.setDpt(c.getString("dpt"));
			radar.setMarque(c.getString("marque"));
			radar.setType(c.getString("type"));
			radar.setCouleur(c.getString("couleur"));
			radar.setPlaque(c.getString("plaque"));
			radar.setPhoto(c.isNull("photo") ? null : c.getString("photo"));
			radars.add(radar);
		}
		RadarBDD radarBDD = new RadarBDD(context);
		radarBDD.open(RadarBDD.WRITE_MODE);
		radarBDD.deleteRadars();
		radarBDD.insertRadars(radars);
		radarBDD.close();
	}

	@Override
	protected void onPostExecute(String result) {
		if (mal != null) {
			mal.callBack(result);
		} else if (fragment instanceof RadarMainFragment) {
			RadarMainFragment radarMainFragment = (RadarMainFragment) fragment;
			if (action.equals("GET_RADARS")) {
				radarMainFragment.processGetRadars(result);
			} else if (action.equals("GET_RADARSALERT")) {
				radarMainFragment.processGetRadarsAlert(result);
			} else if (action.equals("GET_CURRENT_VERSION")) {
				radarMainFragment.processIsLastVersion(result);
			} else if (action.equals("GET_CURRENT_MESSAGE")) {
				radarMainFragment.processIsLastMessage(result);
			} else if (action.equals("GET_ALERTLEVEL")) {
				radarMainFragment.processGetNiveauAlerte(result);
			}
		} else if (fragment instanceof MessagesHistoryFragment) {
			((MessagesHistoryFragment) fragment).callBack(result);
		}
	}
}
