// Stand-in for the ClickActivity of cordova-plugin-local-notification, whose sources need the Android support library (served only as an AAR) and Cordova.
package de.appplant.cordova.plugin.notification;

import android.app.Activity;

public class ClickActivity extends Activity {
}
