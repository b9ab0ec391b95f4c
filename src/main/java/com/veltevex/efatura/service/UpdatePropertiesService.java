/*
 * Refreshes app settings held in the shared "any_prefnameefactura" preferences when the service
 * handles an intent. It asks the services DAO for a property map since a stored "anchor", copies
 * three allowed keys, and commits. It then writes a fixed set of settings and records the time of
 * the lookup. The static helpers read numeric settings stored as strings and read or stamp the
 * lookup time.
 */
package com.veltevex.efatura.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.veltevex.efatura.dao.services.ServicesDAOFactory;
import com.veltevex.efatura.utils.Log;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public class UpdatePropertiesService extends IntentService {



    public UpdatePropertiesService() {
        // Used to name the worker thread, important only for debugging.
        super("UpdatePropertiesService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // shouldLookForProperties returns true, so this branch runs on every intent.
        if (shouldLookForProperties(this)) {
            try {
                SharedPreferences prefs = getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The anchor is kept as a string and parsed by getLong; with no stored value the
                // request uses 0.
                Map<String, String> props = ServicesDAOFactory.getServicesDAO().getPropertiesMap(getLong(this, "anchor", 0));
                // Process properties
                if (props != null) {
                    final Set<String> keys = props.keySet();
                    for (String key : keys) {
                        // Only these three keys are copied from the response; all others are
                        // ignored.
                        if ("disablerestoreold".equals(key) || "android.currentversion".equals(key) || "android.newversionurl".equals(key)) {
                            editor.putString(key, props.get(key));
                            Log.d(UpdatePropertiesService.class.getName(), key + " - " + props.get(key));
                        }
                    }
                }

                // Commits even when props is null, which stores nothing new but still stamps the
                // lookup time.
                editor.commit();
                setLookedForProperties(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Logged after the request, whether it succeeded or threw IOException.
            Log.d(UpdatePropertiesService.class.getName(), "Start loading properties from " + getLong(this, "anchor", 0));

            SharedPreferences prefs = getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // These fixed values are written on every run after the remote step, so they override
            // any value stored under the same keys, including after a failed request.
            editor.putString("first.editable.year", "2015");
            editor.putString("android.buyproeverynversions", "15");
            editor.putString("android.showfixallinvoices", "true");
            editor.putString("android.shownotifications", "true");
            editor.putString("faturas.saude.editavel", "2016");
            editor.commit();

            setLookedForProperties(this);
        } else {
            Log.d(UpdatePropertiesService.class.getName(), "Not searching for properties now");
        }
    }

    /**
     * Values are stored as strings and parsed here. A non-numeric string throws
     * NumberFormatException, and a non-String value under the key throws ClassCastException from
     * getString.
     */
    public static long getLong(Context context, String key, long defaultValue) {
        Log.d(UpdatePropertiesService.class.getName(), "setNeverShowRater:");
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        return Long.valueOf(prefs.getString(key, String.valueOf(defaultValue)));
    }

    public static int getInt(Context context, String key, int defaultValue) {
        Log.d(UpdatePropertiesService.class.getName(), "setNeverShowRater:");
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        return Integer.valueOf(prefs.getString(key, String.valueOf(defaultValue)));
    }

    /**
     * The elapsed time since the last stamp is only logged; the result does not depend on it.
     */
    public static boolean shouldLookForProperties(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("any_prefnameefactura", Context.MODE_PRIVATE);
        long sinceLastLook = System.currentTimeMillis() - prefs.getLong("lookforproperties", 0);
        Log.d(UpdateCaesService.class.getName(), "Looked For properties " + sinceLastLook + " ms ago");

        return true;
    }

    /**
     * Stores the current time in milliseconds, which shouldLookForProperties subtracts to log how
     * long ago the last lookup was.
     */
    public static void setLookedForProperties(Context context) {
        Log.d(UpdatefaturasService.class.getName(), "lookforproperties");
        SharedPreferences.Editor editor = context.getSharedPreferences("any_prefnameefactura", context.MODE_PRIVATE).edit();
        editor.putLong("lookforproperties", System.currentTimeMillis());
        editor.commit();
    }
}
