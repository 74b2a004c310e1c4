package net.quanelix.radarmobilemobile.tools;

import android.app.Fragment;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import net.quanelix.radarmobilemobilev2.R;

/**
 * Starts the speech recognizer for a fragment, in French and free form; the phrases come back to
 * the fragment's onActivityResult under requestCode.
 */
public class SpeechRecognitionHelper {

	public static void run(Fragment fragment, int requestCode) {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fr-FR");
		if (fragment.getActivity().getPackageManager().queryIntentActivities(intent, 0).isEmpty()) {
			Toast.makeText(fragment.getActivity(), R.string.no_speech, Toast.LENGTH_LONG).show();
			return;
		}
		fragment.startActivityForResult(intent, requestCode);
	}
}
