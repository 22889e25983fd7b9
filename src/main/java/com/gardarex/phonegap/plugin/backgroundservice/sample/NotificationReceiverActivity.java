/*
 * Activity opened from a notification click; it keeps ClickActivity's startup handling, then shows
 * the result layout.
 */
package com.gardarex.phonegap.plugin.backgroundservice.sample;

import android.os.Bundle;

import com.sf.intercelcloud.R;

import de.appplant.cordova.plugin.notification.ClickActivity;

public class NotificationReceiverActivity extends ClickActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.result);
    }

}
