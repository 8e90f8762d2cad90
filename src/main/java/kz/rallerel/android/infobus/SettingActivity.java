/*
 * Settings screen where the user picks a country and then a city. Background loader threads fill
 * both lists, and their results arrive through Handlers on the UI thread. The city list stays
 * disabled until a country is known. Choosing a country loads its cities. Choosing a city starts a
 * sync task for it, returns its id and service URL to the caller and closes the screen. The
 * countries and cities fields keep the last loaded lists, which the listeners search by id to find
 * names and the service URL.
 */
package kz.rallerel.android.infobus;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;

import kz.rallerel.android.infobus.entity.EPCity;
import kz.rallerel.android.infobus.entity.EPCountry;
import kz.rallerel.android.infobus.entity.SyncData;
import kz.rallerel.android.infobus.threads.LoadEPCityThread;
import kz.rallerel.android.infobus.threads.LoadEPCountryThread;
import kz.rallerel.android.infobus.threads.SyncTask;

public class SettingActivity extends PreferenceActivity {
	
	private static final String PREFERENCE_CITY_KEY = "prefCity";
	private static final String PREFERENCE_COUNTRY_KEY = "prefCountry";
	
	private static final String PREFERENCE_SAVE_SELECTED_ROUTES_KEY = "prefSaveSelectedRoutes";
	private static final String PREFERENCE_DISPLAY_INVALID_ADAPTED = "prefDisplayInvalidAdapted";
	private static final String TAG = "SettingActivity";
	// fields
	private List<EPCountry> countries;
	/**
	 * Last lists delivered by the loader threads; each answer replaces the whole list.
	 */
	private List<EPCity> cities;
	
	/** Called when the activity is first created. */
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
		Log.d(TAG, "onCreate() started ");
		
		// With false, defaults from the settings XML are written only if they were never applied
		// before.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		boolean doSaveSelectedRoutes = preferences.getBoolean(PREFERENCE_SAVE_SELECTED_ROUTES_KEY, true);
		boolean doDisplayInvalidAdapted = preferences.getBoolean(PREFERENCE_DISPLAY_INVALID_ADAPTED, true);
		
		// prefCity enable/disable
		ListPreference countryListPref = (ListPreference) findPreference(PREFERENCE_COUNTRY_KEY);
		// With no stored country, the city list is disabled until one is chosen.
		if (countryListPref.getValue() == null) {
			((ListPreference) findPreference(PREFERENCE_CITY_KEY)).setEnabled(false);
		} else {
			((ListPreference) findPreference(PREFERENCE_CITY_KEY)).setEnabled(true);
		}
		
		LoadEPCountryThread loadEPCountryThread = new LoadEPCountryThread(new Handler() {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				countries = (List<EPCountry>) bundle.getSerializable("epcountryList");
				// Entries hold names and entry values hold ids as strings, both in the same order,
				// so the stored preference value is the id string.
				CharSequence[] entries = new CharSequence[countries.size()];
				CharSequence[] entryValues = new CharSequence[countries.size()];
				for (int i = 0; i < countries.size(); i++) {
					EPCountry epCountry = countries.get(i);
					entries[i] = epCountry.getName();
					entryValues[i] = epCountry.getId().toString();
				}
				ListPreference countryListPref = (ListPreference) findPreference(PREFERENCE_COUNTRY_KEY);
				// sequences of countries
				countryListPref.setEntries(entries);
				countryListPref.setEntryValues(entryValues);
				
				// if just one country then set default value = 0
				if (countries.size() == 1) {
					// Enable CityList and set it as a default value to text box
					((ListPreference) findPreference(PREFERENCE_COUNTRY_KEY)).setValueIndex(0);
					((ListPreference) findPreference(PREFERENCE_CITY_KEY)).setEnabled(true);
				}
				// Set selected Country to Summary
				if (countryListPref.getEntry() != null) {
					// getEntry is null when the stored id is not among the new values, and then
					// the summary is left as it is.
					setPreferenceSummary(PREFERENCE_COUNTRY_KEY, countryListPref.getEntry());
				}
				// get selected country id from pref
				Long countryId = Long.valueOf(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString(PREFERENCE_COUNTRY_KEY, "0"));
				if (countryId > 0)
					loadEPCities(countryId);
			}
		});
		// The context is set before start so the loader has it when it runs.
		loadEPCountryThread.setContext(this);
		loadEPCountryThread.start();
		
		countryListPref = (ListPreference) findPreference(PREFERENCE_COUNTRY_KEY);
		countryListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			
			@Override
			public boolean onPreferenceChange(Preference preference, Object selectedCountry) {				
				// set summary as a name of selected country
	            if (selectedCountry != null) {
	            	// The new value is the id string from entryValues, so it parses back to the
	            	// country id.
	            	Long selectedCountryId = Long.valueOf(selectedCountry.toString());
					// load city
	            	loadEPCities(selectedCountryId);
					// enable prefCity
	            	((ListPreference) findPreference(PREFERENCE_CITY_KEY)).setEnabled(true);   				
					// The summary takes the name of the loaded country whose id matches; entries
					// with a null id are skipped.
					for (EPCountry epCountry : countries) {
						if (epCountry != null && epCountry.getId() != null && epCountry.getId().equals(selectedCountryId))
							setPreferenceSummary(PREFERENCE_COUNTRY_KEY, epCountry.getName());
					}
	            }
				// Returning true lets the new value be stored.
				return true;
			}
		});

		ListPreference cityListPref = (ListPreference) findPreference(PREFERENCE_CITY_KEY);
		cityListPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object selectedCity) {
				Log.i("INFO", "prefCity OnPreferenceChangeListener() selectedCity " + selectedCity);
				Intent intent = new Intent();
				// The URL stays null if no loaded city has this id. With duplicate ids, the last
				// match sets the URL and summary.
				Long selectedCityId = Long.valueOf(selectedCity.toString());
				intent.putExtra("selectedCityId", selectedCityId);
				String selectedCityServiceURL = null;
				for (EPCity epcity : cities) {
					if (epcity != null && epcity.getId().equals(selectedCityId)) {
						selectedCityServiceURL = epcity.getServiceURL();
						intent.putExtra("selectedCityServiceURL", epcity.getServiceURL());
						// set summary as a name of selected city
						setPreferenceSummary(PREFERENCE_CITY_KEY, epcity.getName());
					}
				}
				
				// The sync receives the city's URL and id, the application context and the default
				// preferences, and runs as an AsyncTask while this screen finishes.
				SyncData syncData = new SyncData(selectedCityServiceURL
						, selectedCityId
						, getApplicationContext()
						, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
				// execute synchronization task as Async task
				new SyncTask().execute(new SyncData[] { syncData });
				
				// The caller receives selectedCityId and, when a match was found,
				// selectedCityServiceURL.
				setResult(Activity.RESULT_OK, intent);
				finish();
				
				return true;
			}
		});
		Log.d(TAG, "onCreate() finished ");
	}
	
	/**
	 * A null value leaves the current summary unchanged.
	 */
	public synchronized void setPreferenceSummary(final String key, CharSequence value) {
		if (value != null) {
            findPreference(key).setSummary(value);
        }
	}
	
	public synchronized void loadEPCities(Long countryId) {
		// Each call starts a new loader. If answers overlap, cities and the city entries end up as
		// the last answer to arrive.
		LoadEPCityThread loadEPCityThread = new LoadEPCityThread(new Handler() {
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				cities = (List<EPCity>) bundle.getSerializable("epcityList");
				CharSequence[] entries = new CharSequence[cities.size()];
				CharSequence[] entryValues = new CharSequence[cities.size()];
				for (int i = 0; i < cities.size(); i++) {
					EPCity epCity = cities.get(i);
					entries[i] = epCity.getName();
					entryValues[i] = epCity.getId().toString();
				}
				((ListPreference) findPreference(PREFERENCE_CITY_KEY)).setEntries(entries);
				((ListPreference) findPreference(PREFERENCE_CITY_KEY)).setEntryValues(entryValues);
				// Shows the name of the stored city if its id is among the new entries; if not,
				// getEntry returns null and the summary is unchanged.
				setPreferenceSummary(PREFERENCE_CITY_KEY, ((ListPreference) findPreference(PREFERENCE_CITY_KEY)).getEntry());
			}
		});
		// The country id and context are set before start so the loader has them when it runs.
		loadEPCityThread.setContext(this);
		loadEPCityThread.setCountryId(countryId);
		loadEPCityThread.start();
	}

	@Override
	public void onStart() {

		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();

	}

}
