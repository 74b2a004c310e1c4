package net.quanelix.radarmobilemobile.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.regex.Pattern;

/**
 * A list preference whose dialog lets the user tick several entries; the chosen values are stored
 * joined by ",".
 */
public class ListPreferenceMultiSelect extends ListPreference {

	private static final String SEPARATOR = ",";
	private boolean[] checked;

	public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		CharSequence[] values = getEntryValues();
		checked = new boolean[values.length];
		for (int i = 0; i < values.length; i++) {
			checked[i] = contains(values[i].toString(), getValue(), SEPARATOR);
		}
		builder.setMultiChoiceItems(getEntries(), checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			return;
		}
		CharSequence[] values = getEntryValues();
		String joined = "";
		for (int i = 0; i < values.length; i++) {
			if (checked[i]) {
				joined += (joined.equals("") ? "" : SEPARATOR) + values[i];
			}
		}
		if (callChangeListener(joined)) {
			setValue(joined);
		}
	}

	/**
	 * True when one of the values joined by separator has the department code of value, so that a
	 * label ("75 - Paris") and a code ("75") both match "75 - Paris,13 - Bouches-du-Rhône".
	 */
	public static boolean contains(String value, String joined, String separator) {
		if (value == null || joined == null) {
			return false;
		}
		for (String item : joined.split(Pattern.quote(separator))) {
			if (code(item).equals(code(value))) {
				return true;
			}
		}
		return false;
	}

	private static String code(String label) {
		return label.split(" - ")[0].trim();
	}
}
