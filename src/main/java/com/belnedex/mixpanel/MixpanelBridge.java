/*
 * Wraps one Mixpanel client, created in the constructor from a context and project token, so a
 * host can drive analytics with plain strings and doubles. Event and super-property calls first
 * turn a comma-delimited string into a JSON object through parseProperties, while profile calls go
 * through getPeople(). InitPushNotification builds a registration intent and sends it to the first
 * service that answers it, via createExplicitFromImplicitIntent. GetUserAAID and
 * showNotificationIfAvailable reuse the same stored context.
 */
package com.belnedex.mixpanel;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mixpanel.android.mpmetrics.MPConfig;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MixpanelBridge {
    /**
     * Used for the package name, starting services, the advertising id lookup and, when it is an
     * Activity, showing notifications.
     */
    private Context _unityContext;
    private MixpanelAPI _mixpanel;
	private final static String LOG_TAG = "MixpanelBridge";

    public MixpanelBridge(Context unityContext, String mixpanelToken) {
        _unityContext = unityContext;
        _mixpanel = MixpanelAPI.getInstance(_unityContext, mixpanelToken);
    }

    public void Flush() {
        if (_mixpanel != null)
            _mixpanel.flush();
    }

    public void SetPeopleStringValue(String property, String value) {
        _mixpanel.getPeople().set(property, value);
    }

    public void SetPeopleDoubleValue(String property, double value) {
        _mixpanel.getPeople().set(property, value);
    }

    public void IncrementPeopleValue(String property, double value) {
        _mixpanel.getPeople().increment(property, value);
    }

    /**
     * Passing null properties records a charge carrying only the amount.
     */
    public void TrackRevenue(double amount) {
        _mixpanel.getPeople().trackCharge(amount, null);
    }

    public void TrackEventWithProperties(String event, String sProperties) {
        JSONObject objProperties = parseProperties(sProperties);
        _mixpanel.track(event, objProperties);
    }

    /**
     * True when both braces appear anywhere in the string, in either order, so "}x{" also counts
     * as a list.
     */
    public boolean isList(String sProperty) {
        return sProperty.contains("{") && sProperty.contains("}");
    }

    public void AddSuperProperties(String sProperties) {
        JSONObject objProperties = parseProperties(sProperties);
        _mixpanel.registerSuperProperties(objProperties);
    }

    // Input is "key,value,key,value..."; a value written as "{a;b;c}" becomes a JSON array.
    public JSONObject parseProperties(String sProperties){
        String[] properties = sProperties.split(",");
        JSONObject objProperties = new JSONObject();

        // Steps through key/value pairs. For "level,3,tags,{a;b}" the split gives four items, so
        // level maps to "3" and tags maps to ["a","b"]. A trailing key with no value, as in
        // "a,1,b", is dropped. Values always stay strings, even when numeric.
        for (int i = 0; i + 1 < properties.length; i=i+2) {
            try {
                String val = properties[i+1];

                if(isList(val)){
                    JSONArray listArray = new JSONArray();

                    // Lists use ';' because ',' already separates pairs. Every brace is stripped,
                    // so "{a;b}" becomes ["a","b"] and "{}" becomes a one-element array holding an
                    // empty string.
                    String[] values = val.replace("{", "").replace("}", "").split(";");

                    for(int j=0; j<values.length; j++){
                        listArray.put(values[j]);
                    }

                    // put replaces an earlier entry, so when a key repeats, the last value wins.
                    objProperties.put(properties[i], listArray);
                }
                else{
                    objProperties.put(properties[i], val);
                }
            } catch (JSONException e) {
                // A pair that fails is logged and skipped, and the remaining pairs are still
                // added.
                Log.d(LOG_TAG, e.getLocalizedMessage());
            }
        }

        return objProperties;
    }


    /**
     * Sets the same id for tracked events and for the people profile, so both attach to one user.
     */
    public void IdentifyUser(String uniqueId) {
        _mixpanel.identify(uniqueId);
        _mixpanel.getPeople().identify(uniqueId);
    }

    public void Alias(String alias, String userId) {
        _mixpanel.alias(alias, userId);
    }

    public void InitPushNotification(String googleSenderID) {
        try {

            if (MPConfig.DEBUG)
                Log.v(LOG_TAG, "Registering a push id");
            // The "app" extra is a broadcast PendingIntent naming this package, and "sender"
            // carries the sender id. Any failure, including a null resolved intent, is caught and
            // logged as a warning.
            Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
            Intent appIntent = new Intent();
            appIntent.setPackage(_unityContext.getPackageName());
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(_unityContext, 0, appIntent, 0));
            registrationIntent.putExtra("sender", googleSenderID);

            // Android 5.0 and later reject implicit intents for starting services, so the request
            // is sent to an explicit component.
            Intent explicitIntent = createExplicitFromImplicitIntent(_unityContext, registrationIntent);

            _unityContext.startService(explicitIntent);
        } catch (Exception e) {
            Log.w(LOG_TAG, e);
        }

    }

    public static Intent createExplicitFromImplicitIntent(Context context,
                                                          Intent implicitIntent) {
        // Retrieve all services that can match the given intent
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resInfo = pm.queryIntentServices(implicitIntent, 0);

        if (resInfo == null) return null;

        // Use the first match and create its ComponentName
        ResolveInfo resolveInfo = resInfo.get(0);
        String packageName = resolveInfo.serviceInfo.packageName;
        String className = resolveInfo.serviceInfo.name;
        ComponentName component = new ComponentName(packageName, className);

        // Create a new intent. Use the old one for extras and such reuse
        Intent explicitIntent = new Intent(implicitIntent);

        // Set the component to be explicit
        explicitIntent.setComponent(component);

        return explicitIntent;
    }

    /**
     * @return the advertising id of the device, or an empty string if it is unavailable.
     */
    public String GetUserAAID(){
        AdvertisingIdClient.Info adInfo = null;
        try {
            // The three listed exceptions are swallowed, which leaves adInfo null.
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_unityContext);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {}
         return adInfo != null ? adInfo.getId() : "";
    }
  
  
  public void showNotificationIfAvailable(){  
    try{
            // If the context is not an Activity, the cast throws; the exception is caught and
            // logged as an error, and nothing is shown.
            Activity activity = (Activity) _unityContext;
            _mixpanel.getPeople().showNotificationIfAvailable(activity);
    }catch(Exception e) {
        Log.e(LOG_TAG, e.toString());
    }

  }
}
