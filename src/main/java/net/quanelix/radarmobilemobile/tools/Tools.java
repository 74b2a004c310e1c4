package net.quanelix.radarmobilemobile.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import net.quanelix.radarmobilemobile.Radar;
import net.quanelix.radarmobilemobilev2.R;

public class Tools {

	/**
	 * The intent asking the user to lift battery optimisation for this app, or null when it is
	 * already lifted (or the system has none, before Android 6).
	 */
	public static Intent checkBattery(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if (pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
			return null;
		}
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
		intent.setData(Uri.parse("package:" + context.getPackageName()));
		return intent;
	}

	/**
	 * Lowercase hexadecimal MD5 digest of the UTF-8 text.
	 */
	public static String md5(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : hash) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isExternalStorageWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The radar server's address: the server_url setting, or the default of the resources.
	 */
	public static String getServerUrl(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", context.getString(R.string.server_url));
	}

	/**
	 * Copies in to out, then closes in.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
	}

	/**
	 * Shows the car's photo from the file of that name in dir. A missing file is first fetched
	 * from the server's photos/ folder, off the main thread, and kept in dir for the next time.
	 */
	public static void loadImage(final ImageView imageView, final Radar radar, final File dir, Context context) {
		final File file = new File(dir, radar.getPhoto());
		final String url = getServerUrl(context) + "photos/" + radar.getPhoto();
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					if (!file.exists()) {
						HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
						if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
							return null;
						}
						File part = new File(dir, radar.getPhoto() + ".part");
						OutputStream out = new FileOutputStream(part);
						copy(connection.getInputStream(), out);
						out.close();
						part.renameTo(file);
					}
					return BitmapFactory.decodeFile(file.getPath());
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}.execute();
	}
}
