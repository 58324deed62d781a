package com.tencent.tcr.tcrardemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.Intent;
import android.widget.FrameLayout;

import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.tencent.tcr.ar.renderer.ArSceneRenderer;
import com.tencent.tcr.ar.view.TcrArRenderView;
import com.tencent.tcr.sdk.CloudSessionRule;
import com.tencent.tcr.tcrardemo.server.CloudGameApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    @Before
    public void setUp() {
        System.setProperty(CloudGameApi.SERVER_PROPERTY, cloud.server().baseUrl());
        CloudSessionRule.initSdk();
    }

    @After
    public void tearDown() {
        System.clearProperty(CloudGameApi.SERVER_PROPERTY);
    }

    private static PreferenceFragmentCompat settings(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void enteredValuesPersistAndMainActivityReadsThem() throws Exception {
        ActivityController<SettingsActivity> first = Robolectric.buildActivity(SettingsActivity.class).setup();
        PreferenceFragmentCompat f = settings(first.get());
        ((EditTextPreference) f.findPreference(f.getString(R.string.pref_key_experienceCode))).setText("game7");
        ((EditTextPreference) f.findPreference(f.getString(R.string.pref_key_userId))).setText("u7");
        ((SwitchPreferenceCompat) f.findPreference(f.getString(R.string.pref_key_use_anchor))).setChecked(true);
        ((SwitchPreferenceCompat) f.findPreference(f.getString(R.string.pref_key_blend_background))).setChecked(true);
        first.pause().stop().destroy();

        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        f = settings(again);
        assertEquals("game7", ((EditTextPreference) f.findPreference(f.getString(R.string.pref_key_experienceCode))).getText());
        assertEquals("u7", ((EditTextPreference) f.findPreference(f.getString(R.string.pref_key_userId))).getText());
        assertTrue(((SwitchPreferenceCompat) f.findPreference(f.getString(R.string.pref_key_use_anchor))).isChecked());

        again.findViewById(R.id.connect_to_cloudxr_button).performClick();
        Intent next = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        FrameLayout content = main.get().findViewById(R.id.main);
        MainActivityTest.await(cloud, () -> content.getChildCount() == 2);
        assertEquals("game7", cloud.server().instance("u7").gameId());
        ArSceneRenderer renderer = MainActivityTest.renderer((TcrArRenderView) content.getChildAt(0));
        assertTrue(renderer.anchorMode);
        assertTrue(renderer.drawBackground);
        main.pause().stop().destroy();
    }
}
