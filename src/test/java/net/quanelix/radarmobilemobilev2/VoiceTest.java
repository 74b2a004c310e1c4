/*
 * Drives the voice commands end to end: the test turns voice recognition on, binds the speech
 * engine by hand, answers each recognizer request with a chosen phrase and checks what the app
 * says back.
 */
package net.quanelix.radarmobilemobilev2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class VoiceTest extends RadarTestBase {

	/** The recognizer hears phrase for the request the app has just made. */
	private int hear(MainActivity activity, String phrase) {
		// Pops the next pending recognizer request, so each call must follow exactly one click or
		// prompt that started one.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(phrase)));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, heard);
		shadowOf(Looper.getMainLooper()).idle();
		// The code shows which prompt the phrase answered: 6868 for a command, 6869 for the
		// confirmation.
		return request.requestCode;
	}

	private String spoken() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
	}

	@Test
	public void spokenReportSendsTheNamedCar() throws Exception {
		prefs().edit().putBoolean("isVoiceRecognitionActive", true).commit();
		MainActivity activity = startMainRotated();
		// the speech engine, made by the first list screen, is bound
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		View voice = activity.findViewById(R.id.buttonVoiceRecognition);
		assertEquals(View.VISIBLE, voice.getVisibility());
		voice.performClick();
		// With no recognizer installed, SpeechRecognitionHelper shows the no_speech toast and
		// starts nothing.
		assertEquals(app.getString(R.string.no_speech), ShadowToast.getTextOfLatestToast());

		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech.recognizer";
		recognizer.activityInfo.name = "Recognizer";
		// Once an activity resolves ACTION_RECOGNIZE_SPEECH, the helper's query finds it and
		// clicks start the recognizer.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		voice.performClick();
		assertEquals(6868, hear(activity, "liste des véhicules du département"));
		assertEquals("Tous", ((Spinner) activity.findViewById(R.id.spinnerDpt)).getSelectedItem());
		voice.performClick();
		assertEquals(6868, hear(activity, "signaler le véhicule 123"));
		assertEquals("Voulez vous vraiement signaler le véhicule AB-123-CD", spoken());
		assertEquals(6869, hear(activity, "oui"));
		assertEquals("D'accord je lance l'alerte", spoken());
		// The confirmed alert waits for this fix; its postal code is what the test Geocoder
		// answers.
		fix("gps", 48.85, 2.35, "75001");
		// Polls the stub server until its alert list holds the reported plate.
		waitFor(() -> server.answer("GET_RADARSALERT").contains("AB-123-CD"));
	}
}
