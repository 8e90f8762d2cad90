package kz.rallerel.android.infobus.utils;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * URL builders for the entry-point service, the city services and the geocoder, and small text
 * helpers. The entry-point and geocoder addresses can be replaced by the system properties
 * ENTRY_POINT_URL_PROPERTY and GEOCODER_URL_PROPERTY.
 */
public class Utils {

    public static final String ENTRY_POINT_URL_PROPERTY = "infobus.entryPointURL";
    public static final String GEOCODER_URL_PROPERTY = "infobus.geocoderURL";

    private static final String ENTRY_POINT_URL = "https://transit-service.example/ep";
    private static final String GEOCODER_URL = "https://geocode-maps.yandex.ru/1.x/";

    private static String getEntryPointURL() {
        return System.getProperty(ENTRY_POINT_URL_PROPERTY, ENTRY_POINT_URL);
    }

    /**
     * Entry point
     */
    public static String buildEPCountryURL() {
        return getEntryPointURL() + "/countries";
    }

    public static String buildEPCityURL(Long countryId) {
        return getEntryPointURL() + "/cities?countryId=" + countryId;
    }

    /**
     * City service
     */
    public static String buildCityURL(String serviceURL, Long cityId) {
        return serviceURL + "/city?cityId=" + cityId;
    }

    public static String buildCitiesURL(String serviceURL) {
        return serviceURL + "/cities";
    }

    public static String buildRouteURL(String serviceURL, Long cityId) {
        return serviceURL + "/routes?cityId=" + cityId;
    }

    public static String buildStationURL(String serviceURL, Long cityId) {
        return serviceURL + "/stations?cityId=" + cityId;
    }

    /**
     * The route stations of a whole city.
     */
    public static String buildRouteStationURL(String serviceURL, Long cityId) {
        return serviceURL + "/routestations?cityId=" + cityId;
    }

    public static String buildBusURL(String serviceURL, Long cityId, Long routeId) {
        return serviceURL + "/buses?cityId=" + cityId + "&routeId=" + routeId;
    }

    /**
     * Predictions of every route at one station of a city.
     */
    public static String buildPredictionURL(String serviceURL, Long cityId, Long stationId) {
        return serviceURL + "/predictions?cityId=" + cityId + "&stationId=" + stationId;
    }

    public static String buildRouteSearchURL(String serviceURL, Long cityId, double fromLat, double fromLon, double toLat, double toLon) {
        return serviceURL + "/routesearch?cityId=" + cityId
                + "&fromLat=" + fromLat + "&fromLon=" + fromLon
                + "&toLat=" + toLat + "&toLon=" + toLon;
    }

    public static String buildStatisticAddURL(String serviceURL) {
        return serviceURL + "/statistic/add";
    }

    /**
     * Geocoder search near a point; "ll" is longitude first.
     */
    public static String buildYandexPublicSearchURL(String query, double lat, double lon) throws UnsupportedEncodingException {
        return System.getProperty(GEOCODER_URL_PROPERTY, GEOCODER_URL)
                + "?format=json&geocode=" + URLEncoder.encode(query, "UTF-8")
                + "&ll=" + lon + "," + lat;
    }

    /**
     * Lower-case hex of the SHA-512 digest of the UTF-8 text.
     */
    public static String sha512(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-512").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Keeps the digits only, e.g. "route 12a" gives "12".
     */
    public static String getOnlyNumerics(String text) {
        return text == null ? null : text.replaceAll("[^0-9]", "");
    }

    /**
     * Six decimals with a dot, whatever the device locale.
     */
    public static DecimalFormat getLatLngDecimalFormatter() {
        return new DecimalFormat("0.000000", DecimalFormatSymbols.getInstance(Locale.US));
    }

    public static String getCurrentLanguageCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * True when lang differs from the language of the last synchronization, or none is saved.
     */
    public static boolean isLanguageChanged(String lang) {
        return lang != null && !lang.equals(SettingsManager.getLastSyncLanguage());
    }
}
