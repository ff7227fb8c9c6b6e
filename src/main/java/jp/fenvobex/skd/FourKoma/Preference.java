/*
 * Shows the app's settings screen from the pref XML resource. When KomaView reports that the
 * internal font can't be used, the internal-font checkbox is turned off and locked, with a summary
 * that explains why. The menu key closes the screen, and a preference-change listener is
 * registered only between onResume and onPause.
 */
package jp.fenvobex.skd.FourKoma;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.Window;

import jp.fenvobex.skd.FourPanelComicMaker.R;

public class Preference extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and before any content is added, as Android requires for
        // window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref);
		CheckBoxPreference useInernalFont =
				(CheckBoxPreference)this.getPreferenceScreen().findPreference("useInternalFont");
		
		// Unchecking here also stores false for the preference, so the setting stays off wherever
		// it is read.
		if (!KomaView.isCanUseInternalFont(this)) {
			useInernalFont.setChecked(false);
			useInernalFont.setEnabled(false);
			useInernalFont.setSummary(
					getResources().getText(R.string.prefUseInternalFontSummary) +
					"\n" + getResources().getText(R.string.canNotUseInternalFont));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The menu key closes the settings screen instead of opening a menu.
		case KeyEvent.KEYCODE_MENU:
			finish();
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}



	@Override
	protected void onResume() {
		super.onResume();

		// Listen for preference changes while the screen is shown
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		// Unregistered on pause to match the registration in onResume.
		super.onPause();

		// Stop listening for preference changes
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

}
