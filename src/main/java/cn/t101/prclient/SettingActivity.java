/*
 * Shows the settings screen, whose preference list is built from the preferences XML resource at
 * creation.
 */
package cn.t101.prclient;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class SettingActivity extends PreferenceActivity {

	private void initPreferences() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		initPreferences();
	}
}
