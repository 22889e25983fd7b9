/*
 * Robolectric tests of three app paths. The package's launch intent must open
 * NotificationReceiverActivity showing the result layout. Profiles must read the profiles that
 * Host writes to shared preferences, and none before that. EncryptTest's cipher must give fixed
 * outputs for fixed inputs.
 */
package com.sf.intercelcloud;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gardarex.phonegap.plugin.backgroundservice.sample.EncryptTest;
import com.gardarex.phonegap.plugin.backgroundservice.sample.NotificationReceiverActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void launchIntentOpensTheResultScreen() {
        Intent launch = Host.context().getPackageManager().getLaunchIntentForPackage("com.sf.intercelcloud");
        // getLaunchIntentForPackage returns null when no launcher activity is declared, so this
        // line would throw rather than fail the assertion.
        assertEquals(NotificationReceiverActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(NotificationReceiverActivity.class, launch).setup().get();
        View shown = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Only view classes are compared: the content's first child must have the same class as
        // the result layout's inflated root.
        assertEquals(LayoutInflater.from(activity).inflate(R.layout.result, null).getClass(), shown.getClass());
    }

    @Test
    public void profilesAreTheStoredOnesOrNone() throws Exception {
        Profiles profiles = new Profiles(Host.prefs());
        assertEquals(0, profiles.getProfiles().length());
        // The Profiles instance was built before this store, so the next assertion checks that
        // getProfiles reads the preferences on each call.
        Host.store(Host.profile(1, 1));
        assertEquals("Casa", profiles.getProfiles().getJSONObject("p1").getString("name"));
    }

    /** The same bytes as openssl enc -aes-128-ecb -K (md5 of the client id). */
    @Test
    public void deviceCipherMatchesOpenssl() {
        assertEquals("OgiW1wu62p16Fg5FbDJcDw==", EncryptTest.encrypt("hello", "dev0001", "payload"));
        // This is the same input Host uses to build KALIVE, the keep-alive topic of user1 on
        // device dev0001.
        assertEquals("88d981fac3eb505cf0bd47d46541b91856ec7a3d61977fac6dd87451622b0c33",
                EncryptTest.encrypt("dev0001user1/kalive", "dev0001", "topic"));
        assertEquals("hello", EncryptTest.decrypt("OgiW1wu62p16Fg5FbDJcDw==", "dev0001"));
        // A different client id is expected to give an empty string, not an exception.
        assertEquals("", EncryptTest.decrypt("OgiW1wu62p16Fg5FbDJcDw==", "dev0002"));
    }
}
