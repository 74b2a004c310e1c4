package net.quanelix.radarmobilemobile;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.quanelix.radarmobilemobilev2.R;

/**
 * Shows the "Title" and "Message" extras. The button closes the screen, or, with a "ThanksButton"
 * extra, carries that word and opens the app's store page.
 */
public class RadarNotification extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_radar_notification);
		((TextView) findViewById(R.id.notificationTitle)).setText(getIntent().getStringExtra("Title"));
		((TextView) findViewById(R.id.notificationMessage)).setText(getIntent().getStringExtra("Message"));
		final String thanksButton = getIntent().getStringExtra("ThanksButton");
		Button button = (Button) findViewById(R.id.notificationButton);
		if (thanksButton != null) {
			button.setText(thanksButton);
		}
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (thanksButton != null) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.store_url) + getPackageName())));
				}
				finish();
			}
		});
	}
}
