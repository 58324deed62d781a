/*
 * Robolectric tests for system properties, storage, system and memory figures, activity lookup,
 * permissions and network state. Robolectric shadows supply a known state wherever a test needs
 * one. Expected values follow the emulated device, such as SDK 35 and the data directory reported
 * by Environment.
 */
package com.tencent.component.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import com.tencent.tcr.utils.NetUtils;
import com.tencent.tcr.utils.SystemUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceFiguresTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void propertiesAndStorage() {
        // getQuickly returns the emulated build's SDK level as a string, and returns the default
        // only when the property is unset.
        assertEquals("35", PropertyUtils.getQuickly("ro.build.version.sdk", null));
        assertEquals("def", PropertyUtils.getQuickly("log.tag.tcr.enable-remote-pointer", "def"));
        // get returns the given null default for a property that does not exist.
        assertNull(PropertyUtils.get("net.dns1.none", null));

        // Paths under the data directory count as internal; an /sdcard path does not.
        assertTrue(StorageUtils.isInternal(Environment.getDataDirectory() + "/x/y"));
        assertFalse(StorageUtils.isInternal("/sdcard/x"));
        assertTrue(StorageUtils.getExternalRemaining() >= 0);
    }

    @Test
    public void systemAndMemoryFigures() {
        String info = SystemUtil.sysInfo();
        // The assertion message prints the whole string if either the sdk entry or the trailing
        // newline is missing.
        assertTrue(info, info.contains("sdk=35") && info.endsWith("\n"));
        // ANDROID_ID is written first so getDeviceId has a known value to return.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", SystemUtil.getDeviceId(app));
        long max = MemoryUtils.getSystemMaxMemory(app);
        // Total memory in GB rounds the byte maximum up to whole gibibytes (1L << 30 bytes each),
        // so 3.2 GiB reports 4.
        assertEquals((long) Math.ceil(max / (double) (1L << 30)), SystemUtil.getTotalMemoryInGb(app));
        assertTrue(MemoryUtils.getSystemUsedMemory(app) <= max);
        // Only a non-negative count is asserted, since the core count depends on the host.
        assertTrue(CpuUtils.getNumCores() >= 0);

        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // The activity sits behind a ContextWrapper, so the assertion requires the lookup to see
        // through the wrapper.
        assertSame(activity, SystemUtil.getActivityFor(new View(new ContextWrapper(activity))));
        // A view on the application context has no activity, so null is expected.
        assertNull(SystemUtil.getActivityFor(new View(app)));

        // Checks before and after granting through the shadow, so the result must follow the
        // grant.
        assertFalse(SystemUtil.checkSelfPermission(app, Manifest.permission.CAMERA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(SystemUtil.checkSelfPermission(app, Manifest.permission.CAMERA));
    }

    @Test
    public void networkFigures() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Fakes a connected Wi-Fi network as the active one; all three helpers must agree on
        // Wi-Fi.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isWifiConnected(app));
        assertEquals(NetworkUtils.NETWORK_TYPE_WIFI, NetworkUtils.getActiveNetworkType(app));
        assertEquals(NetUtils.NETWORK_WIFI, NetUtils.getNetworkState(app));

        // An LTE subtype on a mobile network must be reported as 4G by both helpers.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, android.telephony.TelephonyManager.NETWORK_TYPE_LTE, true,
                NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isMobileConnected(app));
        assertEquals(NetworkUtils.NETWORK_TYPE_4G, NetworkUtils.getActiveNetworkType(app));
        assertEquals(NetUtils.NETWORK_4G, NetUtils.getNetworkState(app));

        // With no active network at all, the helpers must report none, unable and an unknown SIM
        // operator.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(NetworkUtils.NETWORK_TYPE_NONE, NetworkUtils.getActiveNetworkType(app));
        assertEquals(NetUtils.NETWORK_UNABLE, NetUtils.getNetworkState(app));
        assertEquals(NetUtils.SIM_OPERATOR_UNKNOWN, NetUtils.getOperator(app));
    }
}
