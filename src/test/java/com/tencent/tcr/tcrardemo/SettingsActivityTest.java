/*
 * Robolectric tests that check values entered on the settings screen reach the cloud session that
 * MainActivity starts. Each test runs against the CloudSessionRule's server: setUp points
 * CloudGameApi's server property at that server's base URL, then initialises the SDK, and tearDown
 * clears the property. One test enters values through the preference dialogs, using tap and
 * typeAndOk. The other sets the values directly, recreates the activity to show they persist, and
 * follows the connect button's intent into MainActivity. Both wait until the server holds an
 * instance for the user id, then compare its game id with the experience code.
 */
package com.tencent.tcr.tcrardemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.SwitchPreferenceCompat;
import androidx.recyclerview.widget.RecyclerView;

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
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public CloudSessionRule cloud = new CloudSessionRule();

    @Before
    public void setUp() {
        // The rule's server belongs to this test's rule instance, so the property is set per test;
        // tearDown removes it so it does not carry into other tests.
        System.setProperty(CloudGameApi.SERVER_PROPERTY, cloud.server().baseUrl());
        CloudSessionRule.initSdk();
    }

    @After
    public void tearDown() {
        System.clearProperty(CloudGameApi.SERVER_PROPERTY);
    }

    /**
     * The fragment hosted in the R.id.settings container; the cast fails if something else sits
     * there.
     */
    private static PreferenceFragmentCompat settings(SettingsActivity activity) {
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    /** Taps the row of the preference, as a user does. */
    static void tap(PreferenceFragmentCompat f, int key) {
        // Finds the row's adapter position from the preference key. The row is scrolled to, and
        // the looper idled, so a view holder is bound at that position before
        // findViewHolderForAdapterPosition is asked for it.
        RecyclerView list = f.getListView();
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter())
                .getPreferenceAdapterPosition(f.getString(key));
        list.scrollToPosition(position);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Runs what the click posted, such as opening the preference's dialog, so typeAndOk can
        // find it.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the text over the open dialog's field and taps OK. */
    static void typeAndOk(String text) {
        // The dialog opened by the most recent tap.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(android.R.id.edit);
        // Selecting everything first makes the typed keys replace the stored text instead of
        // appending to it.
        field.selectAll();
        // The virtual keyboard's character map turns each character into key events, so "game8"
        // reaches the field as key presses.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            field.dispatchKeyEvent(key);
        }
        // Idling after the click lets the OK handling finish before the caller reads the
        // preference.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aValueTypedInARowsDialogReachesTheBusinessRequest() {
        PreferenceFragmentCompat f = settings(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        tap(f, R.string.pref_key_experienceCode);
        typeAndOk("game8");
        tap(f, R.string.pref_key_userId);
        typeAndOk("u8");
        // The row's summary now shows the value typed into its dialog.
        assertEquals("u8", f.findPreference(f.getString(R.string.pref_key_userId)).getSummary());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Polls until the server has an instance for user "u8"; its game id must be the experience
        // code typed earlier.
        MainActivityTest.await(cloud, () -> cloud.server().instance("u8") != null);
        assertEquals("game8", cloud.server().instance("u8").gameId());
        // Tears MainActivity down so its session does not outlive the test.
        main.pause().stop().destroy();
    }

    @Test
    public void enteredValuesPersistAndMainActivityReadsThem() throws Exception {
        // Values are set on the preferences directly here; destroying this activity and building a
        // new one checks that they were stored rather than only held in memory.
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

        // Robolectric only records the started intent, so the test builds MainActivity itself from
        // that intent.
        again.findViewById(R.id.connect_to_cloudxr_button).performClick();
        Intent next = Shadows.shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        FrameLayout content = main.get().findViewById(R.id.main);
        // Two children in the content frame means the session is up; child 0 is cast to the AR
        // render view.
        MainActivityTest.await(cloud, () -> content.getChildCount() == 2);
        assertEquals("game7", cloud.server().instance("u7").gameId());
        ArSceneRenderer renderer = MainActivityTest.renderer((TcrArRenderView) content.getChildAt(0));
        // The anchor and blend-background switches turned on before the restart appear as these
        // renderer flags.
        assertTrue(renderer.anchorMode);
        assertTrue(renderer.drawBackground);
        main.pause().stop().destroy();
    }
}
