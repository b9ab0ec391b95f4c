/*
 * Queries the Foursquare venue search API for places near a given location whose names match the
 * words of a business name. Each returned venue is mapped into a FoursquareVenue tagged with the
 * caller's NIF. getVenues builds the request URL by hand and fetches it through HTTPConnection,
 * then reads response.venues from the reply. It copies the optional url, location and
 * first-category fields only when they are present. CATEGORIAS pairs activity codes with
 * comma-separated id strings of the same form as the categoryId parameter, and maps null, empty
 * and "null" to empty strings.
 */
package com.veltevex.efatura.dao;

import com.veltevex.efatura.utils.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FourSquareDAO {

    /**
     * Both values are sent in the query string of every request; the debug log masks only
     * client_secret.
     */
    private static String client_id = "YOUR_FOURSQUARE_CLIENT_ID";
    private static String client_secret = "YOUR_FOURSQUARE_CLIENT_SECRET";
    /**
     * Double-brace initialisation creates an anonymous HashMap subclass; HashMap accepts a null
     * key, so CATEGORIAS.get(null) returns an empty string.
     */
    static final Map<String, String> CATEGORIAS = new HashMap<String, String>() {
        {
            put("C03", "4d4b7105d754a06374d81259");
            put("C01", "4d4b7105d754a06378d81259,4d4b7105d754a06378d81259");
            put("C02", "5032833091d4c4b30a586d60,4d4b7105d754a06378d81259");
            put("C04", "4d4b7105d754a06378d81259");
            put("C99", "");
            put(null, "");
            put("", "");
            put("null", "");
        }
    };

    /**
     * Returns an empty list when there is no response, no message body or no response.venues
     * array. A malformed body, or a venue without name or id, throws JSONException to the caller.
     * A null latlng fails in URLEncoder.encode.
     */
    public static List<FoursquareVenue> getVenues(String latlng, String nameout, String nif) throws IOException, JSONException {

        HTTPConnection httpConnection = new HTTPConnection();
        List<FoursquareVenue> venuesOut = new ArrayList<FoursquareVenue>();
        StringBuilder urlBuilder = new StringBuilder();
        StringBuilder queryBuilder = new StringBuilder();
        if (nameout != null) {
            // Lowercases first so that the removal of every "lda" substring also catches
            // upper-case forms.
            nameout = nameout.toLowerCase().replaceAll("lda", "");
        }
        String[] tokens = nameout != null ? nameout.split(" ") : new String[0];
        // Every token is followed by a comma. Example: "cafe central" becomes "cafe,central,". A
        // null name gives an empty query.
        for (String token : tokens) {
            queryBuilder.append(token);
            queryBuilder.append(",");
        }
        urlBuilder.append("https://api.foursquare.com/v2/venues/search?");
        urlBuilder.append("client_id=");
        urlBuilder.append(client_id);
        urlBuilder.append("&");
        urlBuilder.append("client_secret=");
        urlBuilder.append(client_secret);
        urlBuilder.append("&");
        urlBuilder.append("v=20131109&");
        urlBuilder.append("locale=pt&");
        urlBuilder.append("near=");
        urlBuilder.append(URLEncoder.encode(latlng, "utf-8"));
        urlBuilder.append("&");
        urlBuilder.append("query=");
        // URL encoding turns the separating commas into %2C, so "cafe,central," is sent encoded.
        urlBuilder.append(URLEncoder.encode(queryBuilder.toString(), "utf-8"));
        urlBuilder.append("&");
        urlBuilder.append("categoryId=");
        urlBuilder.append(URLEncoder.encode(
                "4d4b7105d754a06374d81259,4d4b7105d754a06376d81259,4d4b7105d754a06378d81259", "utf-8"));
        // Replaces every occurrence of the secret text with *** so that the logged URL does not
        // show it.
        Log.d(FourSquareDAO.class.getName(), "url:" + urlBuilder.toString().replace(client_secret, "***"));
        Resposta resp = httpConnection.getStringFromUrl(urlBuilder.toString(), null, null);
        if (resp != null && resp.getMessage() != null) {
            JSONObject json = new JSONObject(resp.getMessage());
            if (json != null && json.has("response")
                    && json.getJSONObject("response").has("venues")) {
                Log.d(FourSquareDAO.class.getName(), "response:" + json.toString());
                JSONArray jsonvenues = json.getJSONObject("response").getJSONArray("venues");
                for (int i = 0; i < jsonvenues.length(); i++) {
                    JSONObject venueobj = jsonvenues.getJSONObject(i);
                    FoursquareVenue venue = new FoursquareVenue();
                    venue.setNome(venueobj.getString("name"));
                    venue.setNif(nif);
                    venue.setFoursqareid(venueobj.getString("id"));
                    if (venueobj.has("url")) {
                        venue.setWebpage(venueobj.getString("url"));
                    }
                    if (venueobj.has("location")) {
                        JSONObject location = venueobj.getJSONObject("location");
                        if (location.has("address")) {
                            venue.setMorada(location.getString("address"));
                        }
                        if (location.has("city")) {
                            venue.setCity(location.getString("city"));
                        }
                        if (location.has("country")) {
                            venue.setCountry(location.getString("country"));
                        }
                        if (location.has("lat") && location.has("lng")) {
                            venue.setLat(location.getDouble("lat"));
                            venue.setLng(location.getDouble("lng"));
                        }
                    }
                    if (venueobj.has("categories")) {
                        // Only the first category is read; its id and icon fill the venue's
                        // category fields.
                        if (venueobj.getJSONArray("categories").length() > 0) {
                            JSONArray jsoncats = venueobj.getJSONArray("categories");

                            if (jsoncats.length() > 0) {
                                if (jsoncats.getJSONObject(0).has("id")) {
                                    venue.setFoursqarecatid(jsoncats.getJSONObject(0).getString("id"));
                                }
                                if (jsoncats.getJSONObject(0).has("icon")) {
                                    // The icon URL is prefix + "64" + suffix: prefix "p/" and
                                    // suffix ".png" give "p/64.png". An icon object without prefix
                                    // or suffix throws JSONException.
                                    String url = jsoncats.getJSONObject(0).getJSONObject("icon")
                                            .getString("prefix")
                                            + "64"
                                            + jsoncats.getJSONObject(0).getJSONObject("icon")
                                            .getString("suffix");
                                    venue.setUrl(url);
                                }

                            }
                        }
                    }
                    // Venues are added even without a location or categories, so those fields keep
                    // the FoursquareVenue defaults.
                    venuesOut.add(venue);
                }
            }
        }
        Log.d(FourSquareDAO.class.getName(), "Venues:" + venuesOut.size());
        return venuesOut;
    }
}
