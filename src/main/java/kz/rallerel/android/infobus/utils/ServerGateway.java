/*
 * Fetches JSON from remote endpoints through HttpHelper, using URLs built by Utils, and turns each
 * reply into app entities: countries, cities, routes with their polylines, stations, route stops,
 * live buses, arrival predictions, trip plans and geocoded places. Each fetcher creates a fresh
 * HttpHelper, makes one request, and parses inside a single try whose catch only logs. A malformed
 * element therefore ends a list parse early, and whatever was parsed before it is still returned.
 * Callers must handle failure differently per method: some return an empty list or a bare object,
 * while the station, route-stop, bus and prediction fetchers, and getRoutes on the error reply,
 * return null. The string helpers at the end convert "lon lat, lon lat" geometry into
 * latitude-first points.
 */
package kz.rallerel.android.infobus.utils;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kz.rallerel.android.infobus.entity.Bus;
import kz.rallerel.android.infobus.entity.City;
import kz.rallerel.android.infobus.entity.EPCity;
import kz.rallerel.android.infobus.entity.EPCountry;
import kz.rallerel.android.infobus.entity.Filling;
import kz.rallerel.android.infobus.entity.Place;
import kz.rallerel.android.infobus.entity.Point;
import kz.rallerel.android.infobus.entity.Prediction;
import kz.rallerel.android.infobus.entity.Route;
import kz.rallerel.android.infobus.entity.RoutePath;
import kz.rallerel.android.infobus.entity.RouteStation;
import kz.rallerel.android.infobus.entity.Station;
import kz.rallerel.android.infobus.entity.Transit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerGateway {

    /**
     * Log tag taken from the class name; only the debug dump in searchPlaces uses it, and the
     * parsing failures log under "ERROR".
     */
    private final static String TAG = ServerGateway.class.getSimpleName();

    /**
     * Returns an empty list when the reply is null or the literal "error". Every element must
     * carry id, code and name, or the JSONException stops the loop with the countries read so far.
     */
    public static List<EPCountry> getEPCountries() {
        List<EPCountry> countries = new ArrayList<EPCountry>();

        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildEPCountryURL());

        // The string "error" is treated as a failure reply distinct from null; both fall through
        // to the empty list.
        if (response != null && !response.equals("error")) {
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject pointJson = array.getJSONObject(i);
                    if (pointJson != null)
                        countries.add(new EPCountry(
                                pointJson.getLong("id"),
                                pointJson.getString("code"),
                                pointJson.getString("name")
                        ));
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return countries;
    }

    /**
     * Same contract as getEPCountries; each element must carry id, name and serviceURL.
     */
    public static List<EPCity> getEPCities(final Long countryId) {
        List<EPCity> cities = new ArrayList<EPCity>();

        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildEPCityURL(countryId));

        if (response != null && !response.equals("error")) {
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject pointJson = array.getJSONObject(i);
                    if (pointJson != null) {
                        EPCity city = new EPCity(
                                pointJson.getLong("id"),
                                pointJson.getString("name"),
                                pointJson.getString("serviceURL")
                        );
                        // The country id is not among the fields read from the element, so the
                        // argument is copied onto each city.
                        city.setCountryId(countryId);
                        cities.add(city);
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return cities;
    }

    /**
     * Never returns null: on a null or "error" reply, or on any parse failure, the result is a
     * City with only the given id set.
     */
    public static City getCity(final String serviceURL, Long cityId) {
        City city = new City();
        city.setId(cityId);

        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildCityURL(serviceURL, cityId));

        if (response != null && !response.equals("error")) {
            try {
                JSONObject obj = new JSONObject(response);
                City parsed = new City(obj.getLong("id"), obj.getString("name"));
                parsed.setDisplayMessage(obj.getBoolean("displayMessage"));
                parsed.setMessage(obj.getString("message"));
                parsed.setLat(obj.getDouble("lat"));
                parsed.setLon(obj.getDouble("lon"));
                parsed.setMapZoom(obj.getInt("mapZoom"));
                // Assigned only after every field has been read, so a failure on any key leaves
                // the id-only default instead of a half-filled object.
                city = parsed;
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return city;
    }

    /**
     * Reads the same six fields as getCity for each array element; a missing field ends the list
     * at that element.
     */
    public static List<City> getCities(final String serviceURL) {
        List<City> cities = new ArrayList<City>();

        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildCitiesURL(serviceURL));

        if (response != null && !response.equals("error")) {
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject pointJson = array.getJSONObject(i);
                    if (pointJson != null) {
                        City city = new City(pointJson.getLong("id"), pointJson.getString("name"));
                        city.setDisplayMessage(pointJson.getBoolean("displayMessage"));
                        city.setMessage(pointJson.getString("message"));
                        city.setLat(pointJson.getDouble("lat"));
                        city.setLon(pointJson.getDouble("lon"));
                        city.setMapZoom(pointJson.getInt("mapZoom"));
                        cities.add(city);
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return cities;
    }

    /**
     * Three outcomes: an empty list when either argument is null or the reply is null, null when
     * the reply is "error", otherwise the parsed routes.
     */
    public static List<Route> getRoutes(final String serviceURL, Long cityId) {
        if (serviceURL == null || cityId == null)
            return new ArrayList<Route>();

        List<Route> routes = new ArrayList<Route>();
        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildRouteURL(serviceURL, cityId));

        if (response != null) {
            if (response.equals("error"))
                return null;

            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj != null) {
                        Route r = new Route();
                        r.setPoints(new ArrayList<LatLng>());
                        // Name is number and name joined, e.g. routeNumber "12" and routeName
                        // "Center" give "12 - Center".
                        r.setRouteName(obj.getString("routeNumber") + " - " + obj.getString("routeName"));
                        r.setRouteId(obj.getLong("busreportRouteId"));
                        r.setBussesOnRoute(obj.getLong("bussesOnRoute"));
                        r.setCityId(cityId);

                        // The raw location string is kept as the route geometry and also decoded
                        // into LatLng points; a bad coordinate throws NumberFormatException,
                        // caught below, which drops this route and all later ones.
                        final String geometry = obj.getString("location");
                        r.setGeometry(geometry);
                        List<LatLng> points = parseStringLocation(geometry);
                        r.setPoints(points);
                        routes.add(r);
                    }
                }

            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return routes;

    }


    /**
     * Returns null on a null or "error" reply; otherwise a list that may be cut short by a parse
     * failure.
     */
    public static List<Station> getStations(final String serviceURL, Long cityId) {

        List<Station> stations = null;
        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildStationURL(serviceURL, cityId));

        if (response != null) {
            if (response.equals("error"))
                return null;

            stations = new ArrayList<Station>();
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj != null) {
                        Station st = new Station();
                        st.setCityId(obj.getLong("cityId"));
                        st.setId(obj.getLong("id"));
                        st.setName(obj.getString("name"));
                        // isNull is true both for an absent key and for JSON null, so description
                        // stays unset in either case.
                        if (!obj.isNull("description")) {
                            st.setDescription(obj.getString("description"));
                        }
                        st.setLat(obj.getDouble("lat"));
                        st.setLon(obj.getDouble("lon"));
                        stations.add(st);
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return stations;
    }

    /**
     * Same null contract as getStations. Each element must have cityId, routeId, stationId and
     * sequenceNumber; directionForward is optional and left unset when absent or null.
     */
    public static List<RouteStation> getRouteStations(final String serviceURL, Long routeId) {

        List<RouteStation> routeStations = null;
        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildRouteStationURL(serviceURL, routeId));

        if (response != null) {
            if (response.equals("error"))
                return null;

            routeStations = new ArrayList<RouteStation>();
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj != null) {
                        RouteStation rs = new RouteStation();
                        rs.setCityId(obj.getLong("cityId"));
                        rs.setRouteId(obj.getLong("routeId"));
                        rs.setStationId(obj.getLong("stationId"));
                        rs.setSequenceNumber(obj.getInt("sequenceNumber"));
                        if (!obj.isNull("directionForward"))
                            rs.setDirectionForward(obj.getBoolean("directionForward"));
                        routeStations.add(rs);
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return routeStations;
    }

    /**
     * Same null contract as getStations. The "direction" field becomes the bus course and lat/lon
     * become a LatLng; offline, invalidAdapted and filling are optional.
     */
    public static List<Bus> getBus(String serviceURL, Long cityId, Long routeId) {
        List<Bus> buses = null;
        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildBusURL(serviceURL, cityId, routeId));

        if (response != null) {
            if (response.equals("error"))
                return null;

            buses = new ArrayList<Bus>();
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject p = array.getJSONObject(i);
                    if (p != null) {
                        Bus bus = new Bus();
                        bus.setIMEI(p.getString("imei"));
                        bus.setBusName(p.getString("name"));
                        bus.setCourse(p.getInt("direction"));
                        bus.setLocation(getGeoPoint(p.getDouble("lat"), p.getDouble("lon")));
                        if (!p.isNull("offline"))
                            bus.setOffline(p.getBoolean("offline"));
                        if (!p.isNull("invalidAdapted"))
                            bus.setInvalidAdapted(p.getBoolean("invalidAdapted"));
                        // Once a filling object is present, all three of capacity, filling and
                        // percentage are required, or parsing stops at this bus.
                        if (!p.isNull("filling")) {
                            JSONObject fillingObj = p.getJSONObject("filling");
                            Filling filling = new Filling();
                            filling.setCapacity(fillingObj.getInt("capacity"));
                            filling.setFilling(fillingObj.getInt("filling"));
                            filling.setPercentage(fillingObj.getInt("percentage"));
                            bus.setFilling(filling);
                        }
                        buses.add(bus);
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return buses;
    }

    /**
     * The reply is an array of arrays: each inner array becomes one RoutePath and each of its
     * objects one leg. There is no "error" check here; that string fails as JSON, is caught, and
     * yields an empty list.
     */
    public static List<RoutePath> searchRoute(String serviceURL, Long cityId, double fromLat, double fromLon, double toLat, double toLon) {
        List<RoutePath> routePaths = new ArrayList<RoutePath>();
        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildRouteSearchURL(serviceURL, cityId, fromLat, fromLon, toLat, toLon));

        if (response != null) {
            try {
                JSONArray linkArray = new JSONArray(response);
                for (int i = 0; i < linkArray.length(); i++) {
                    RoutePath path = new RoutePath();
                    JSONArray array = linkArray.getJSONArray(i);
                    for (int j = 0; j < array.length(); j++) {
                        JSONObject obj = array.getJSONObject(j);
                        if (obj != null) {
                            Transit transit = new Transit();
                            transit.setDepartureStation(parseStation(obj.getJSONObject("departure_stop")));
                            transit.setArrivalStation(parseStation(obj.getJSONObject("arrival_stop")));
                            transit.setRoute(parseRoute(obj.getJSONObject("route")));
                            transit.setNumberOfStops(obj.getInt("num_stops"));
                            // Leg numbers start at 1 and follow the array position, e.g. a path of
                            // two legs gets 1 and 2; a null element is skipped but still uses its
                            // position.
                            transit.setTransitionNumber(j + 1);

                            path.addTransit(transit);
                        }
                    }
                    // A path is added even when its inner array is empty.
                    routePaths.add(path);
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return routePaths;
    }

    /**
     * Builds a geocoder search URL from the query and the coordinates, then walks response,
     * GeoObjectCollection and featureMember. The whole body, URL building included, sits in one
     * try, so any failure returns the places collected so far.
     */
    public static List<Place> searchPlaces(String query, double lat, double lon) {
        List<Place> places = new ArrayList<Place>();
        try {
            String url = Utils.buildYandexPublicSearchURL(query, lat, lon);
            HttpHelper httpHelper = new HttpHelper();
            String response = httpHelper.getHttpContent(url);
            if (response != null) {
                // Writes the full raw reply to the debug log.
                Log.d(TAG, response);
                JSONObject result = new JSONObject(response);

                JSONObject responseObj = result.getJSONObject("response");
                JSONObject geoObjectCollectionObj = responseObj.getJSONObject("GeoObjectCollection");
                JSONArray featureMemberArray = geoObjectCollectionObj.getJSONArray("featureMember");


                for (int i = 0; i < featureMemberArray.length(); i++) {
                    // A Place is added for every member even when name, description or Point is
                    // missing; those fields are just left unset.
                    Place place = new Place();
                    JSONObject result_obj = featureMemberArray.getJSONObject(i);
                    JSONObject geoObject = result_obj.getJSONObject("GeoObject");
                    if (geoObject.has("name")) {
                        place.setName(geoObject.getString("name"));
                    }
                    if (geoObject.has("description")) {
                        place.setDescription(geoObject.getString("description"));
                    }

                    if (geoObject.has("Point")) {
                        JSONObject point = geoObject.getJSONObject("Point");
                        if (point.has("pos")) {
                            String posstr = point.getString("pos");
                            // pos holds longitude then latitude separated by a space, e.g. "76.9
                            // 43.2" sets lng 76.9 and lat 43.2.
                            String[] posparts = posstr.split(" ");
                            if (posparts.length >= 2) {
                                place.setLng(Double.parseDouble(posparts[0]));
                                place.setLat(Double.parseDouble(posparts[1]));
                            }
                        }
                    }
                    places.add(place);
                }
            }
        } catch (Exception e) {
            Log.e("ServerGateway", "searchPlaces() " + e.getMessage());
        }

        return places;
    }

    /**
     * Static and synchronized, so concurrent calls post one at a time on the class lock; the
     * outcome of post is not checked.
     */
    public static synchronized void addStatistic(String url, Map<String, String> params) {
        HttpHelper httpHelper = new HttpHelper();
        httpHelper.post(url, params);
    }

    /**
     * Same null contract as getStations; each element must carry all seven fields read below, or
     * the list ends at that element.
     */
    public static List<Prediction> getPredictions(String serviceURL, Long routeId, Long stationId) {

        List<Prediction> predictions = null;
        HttpHelper httpHelper = new HttpHelper();
        String response = httpHelper.getHttpContent(Utils.buildPredictionURL(serviceURL, routeId, stationId));

        if (response != null) {
            if (response.equals("error"))
                return null;

            predictions = new ArrayList<Prediction>();
            try {
                JSONArray array = new JSONArray(response);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    if (obj != null) {
                        Prediction pr = new Prediction();
                        pr.setRouteId(obj.getLong("routeId"));
                        pr.setStationId(obj.getLong("stationId"));
                        pr.setReverse(obj.getBoolean("reverse"));
                        pr.setDistance(obj.getInt("distance"));
                        pr.setPrediction(obj.getLong("prediction"));
                        pr.setMainPrediction(obj.getBoolean("mainPrediction"));
                        pr.setGeneratedTime(obj.getLong("generatedTime"));
                        predictions.add(pr);
                    }
                }
            } catch (Exception e) {
                Log.e("ERROR", "JSON parsing error " + e.getMessage());
            }
        }
        return predictions;
    }

    /**
     * Used by searchRoute for departure and arrival stops. Unlike getStations, coordinates are
     * nested under "location" with the key "lng". A JSONException propagates to searchRoute's
     * catch.
     */
    private static Station parseStation(JSONObject obj) throws JSONException {
        Station st = new Station();
        st.setId(obj.getLong("id"));
        st.setName(obj.getString("name"));
        st.setLat(obj.getJSONObject("location").getDouble("lat"));
        st.setLon(obj.getJSONObject("location").getDouble("lng"));
        return st;
    }

    /**
     * Formats the name like getRoutes but from the keys "number" and "name"; no geometry or points
     * are set.
     */
    private static Route parseRoute(JSONObject obj) throws JSONException {
        Route route = new Route();
        route.setRouteId(obj.getLong("id"));
        route.setRouteName(obj.getString("number") + " - " + obj.getString("name"));
        return route;
    }

    /**
     * Parse location string to LatLng array. Input string format : lon lat, lon lat, ...
     */
    public static List<LatLng> parseStringLocation(String str) {
        // Example: "76.9 43.2, 76.95 43.25" gives LatLng(43.2, 76.9) and LatLng(43.25, 76.95). An
        // empty string gives an empty list, and a null string throws NullPointerException at
        // split.
        List<LatLng> latLngList = new ArrayList<LatLng>();

        //lon lat, lon lat, ...
        String[] geom = str.split(",");
        for (String coord : geom) {
            // trim removes the space after each comma. Longitude and latitude must be separated by
            // exactly one space, since two spaces leave an empty token that fails to parse.
            String[] point = coord.trim().split(" ");
            // Pieces with fewer than two tokens are skipped, and tokens after the second are
            // ignored.
            if (point.length >= 2) {
                // Tokens arrive as lon then lat, so index 1 is passed first as latitude.
                latLngList.add(
                        getGeoPoint(Double.parseDouble(point[1]), Double.parseDouble(point[0]))
                );
            }
        }

        return latLngList;
    }

    /**
     * Parse location string to Point array. Input string format : lon lat, lon lat, ...
     */
    public static List<Point> parseStringLocationToPointArray(String str) {
        // Same splitting and skipping rules as parseStringLocation, building Point objects instead
        // of LatLng.
        List<Point> pointList = new ArrayList<Point>();

        //lon lat, lon lat, ...
        String[] geom = str.split(",");
        for (String coord : geom) {
            String[] point = coord.trim().split(" ");
            if (point.length >= 2) {
                // The second number is passed first, the same order parseStringLocation gives to
                // LatLng.
                pointList.add(
                        new Point(
                                Double.parseDouble(point[1]),
                                Double.parseDouble(point[0])
                        )
                );
            }
        }

        return pointList;
    }

    /**
     * Get LatLng with specified latitude and longitude
     */
    public static LatLng getGeoPoint(Double lat, Double lon) {
        // Unboxing a null lat or lon throws NullPointerException.
        return new LatLng(lat, lon);
    }

    /**
     * Reads X as longitude and Y as latitude, so LatLng receives Y first.
     */
    private static LatLng parseJsonPoint(JSONObject p) throws JSONException {
        double x, y;

        x = p.getDouble("X");
        y = p.getDouble("Y");

        return new LatLng(y, x);
    }
}
