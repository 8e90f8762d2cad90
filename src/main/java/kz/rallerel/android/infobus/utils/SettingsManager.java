/*
 * Keeps small app settings in the Application's shared preferences: the language of the last sync,
 * the selected route ids stored as a JSON array string, and a client id generated on first use.
 * Each accessor fetches the preferences from Application.getInstance() on every call rather than
 * holding them.
 */
package kz.rallerel.android.infobus.utils;

import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kz.rallerel.android.infobus.Application;
import kz.rallerel.android.infobus.entity.Route;

import org.json.JSONArray;

public class SettingsManager {

    /**
     * Preference keys
     */
    private static final String CLIENT_ID = "client_id";
    private static final String LAST_SYNC_LANGUAGE = "last_sync_language";
    private static final String SELECTED_ROUTE_IDS = "selected_route_ids";


    /**
     * Languages
     */
    public static void saveLastSyncLanguage(String lang) {
        // A null language is ignored, so the previously saved value stays; commit writes
        // synchronously.
        if (lang == null)
            return;
        SharedPreferences preferences = Application.getInstance().getPreferences();
        preferences.edit().putString(LAST_SYNC_LANGUAGE, lang).commit();
    }

    /**
     * Returns null when no language was ever saved.
     */
    public static String getLastSyncLanguage() {
        SharedPreferences preferences = Application.getInstance().getPreferences();

        String lang = null;
        if (preferences.contains(LAST_SYNC_LANGUAGE)) {
            lang = preferences.getString(LAST_SYNC_LANGUAGE, null);
        }
        return lang;
    }


    /**
     * Selected route ids
     */

    public static void saveSelectedRouteIds(List<Long> routeIds) {
        SharedPreferences preferences = Application.getInstance().getPreferences();

        // Example: ids 3 and 17 are stored as "[3,17]". If building the array throws, json stays
        // null, and putting null makes the editor remove the key.
        String json = null;
        try {
            JSONArray array = new JSONArray();
            for (Long routeId : routeIds) {
                array.put(routeId);
            }

            json = array.toString();

        } catch (Exception e) {
            Log.e("ERROR", "JSON parsing error " + e.getMessage());
        }
        preferences.edit().putString(SELECTED_ROUTE_IDS, json).commit();
    }

    /**
     * Keeps only each route's id and replaces any earlier selection.
     */
    public static void saveSelectedRoutes(List<Route> routes) {
        List<Long> routeIds = new ArrayList<Long>();
        for (Route route : routes) {
            routeIds.add(route.getRouteId());
        }
        saveSelectedRouteIds(routeIds);
    }

    /**
     * Returns an empty list when the key is absent or its value does not parse. If a later element
     * is not a number, the ids read before it are kept.
     */
    public static ArrayList<Long> getSelectedRouteIds() {
        ArrayList<Long> selectedRouteIds = new ArrayList<Long>();
        SharedPreferences preferences = Application.getInstance().getPreferences();
        if (preferences.contains(SELECTED_ROUTE_IDS)) {
            String json = preferences.getString(SELECTED_ROUTE_IDS, null);
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    Long routeId = array.getLong(i);
                    if (routeId != null)
                        selectedRouteIds.add(routeId);
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }

        return selectedRouteIds;
    }

    /**
     * Creates a random UUID when the key is missing or holds null or an empty string. Every
     * client-id method is static synchronized on the class, so concurrent first calls produce one
     * id.
     */
    public static synchronized String getClientId() {
        String clientId = null;

        SharedPreferences preferences = Application.getInstance().getPreferences();
        if (preferences.contains(CLIENT_ID)) {
            clientId = preferences.getString(CLIENT_ID, null);

            if (clientId == null || (clientId != null && clientId.length() == 0)) {
                clientId = generateClientIdAndSave();
            }
        } else
            clientId = generateClientIdAndSave();

        return clientId;
    }

    private static synchronized String generateClientIdAndSave() {
        String clientId = UUID.randomUUID().toString();
        saveClientId(clientId);
        return clientId;
    }

    private static synchronized void saveClientId(String clientId) {
        SharedPreferences preferences = Application.getInstance().getPreferences();
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following getClientId already sees the new id.
        preferences.edit().putString(CLIENT_ID, clientId).apply();
    }
}
