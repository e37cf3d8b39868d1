/*
 * Robolectric tests of ActAPI on top of AppTestBase, whose activity, proxyService and adminGet the
 * tests use. They cover the ports derived from the client key, the VPN consent prompt from an
 * inherited result handler, an admin API error answer, and proxy service commands as seen through
 * the admin diagnostics page.
 */
package com.weltadex.dash.actclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.alrolin.snapvpn.AppTestBase;
import com.alrolin.snapvpn.SnapVPNService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActAPITest extends AppTestBase {

    @Test
    public void initSetsThePortsFromTheClientKeyInEachMode() {
        String dataDir = activity.getFilesDir().getPath();
        String key = "tenant-client-key";
        ActAPI.actAPIInit(dataDir, key, ActAPI.ACT_API_MODE.ACT_API_MODE_VPN);
        // getProxyPort is read after the VPN-mode init; Java's % keeps the sign of hashCode, so
        // the key shifts the base by between -999 and 999.
        int port = ActAPI.getProxyPort() + key.hashCode() % 1000;
        assertEquals(port + ActAPI.SDK_ADMIN_PORT_OFFSET, ActAPI.getAdminPort());

        ActAPI.actAPIInit(dataDir, key, ActAPI.ACT_API_MODE.ACT_API_MODE_ALL);
        // In ALL mode the admin port stays the same, and the proxy port gets its own offset from
        // the same base.
        assertEquals(port + ActAPI.SDK_ADMIN_PORT_OFFSET, ActAPI.getAdminPort());
        assertEquals(port + ActAPI.SDK_PROXY_PORT_OFFSET, ActAPI.getProxyPort());
        // web views go through the loopback proxy at the port without the native offset
        ActAPI.setProxy(new WebView(activity));
        assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
        assertEquals(String.valueOf(port), System.getProperty("http.proxyPort"));
    }

    /**
     * Only this base class declares onActivityResult, so startVpn given a ChildActivity must find
     * the handler on a superclass.
     */
    public static class BaseActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        }
    }

    public static class ChildActivity extends BaseActivity {
    }

    @Test
    public void startVpnPromptsFromAnInheritedResultHandler() {
        ChildActivity child = Robolectric.setupActivity(ChildActivity.class);
        assertTrue(ActAPI.startVpn(child, child, SnapVPNService.class));
        // The consent intent is started for result with ACT_VPN_PREPARED as its request code.
        assertEquals(ActAPI.ACT_VPN_PREPARED, shadowOf(child).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void unknownBlockingEventAnswersFail() throws Exception {
        assertTrue(adminGet("/api/blocking_event?id=99").contains("\"reason\":\"Unknown event:99\""));
    }

    @Test
    public void proxyServiceCommandsUpdateReachabilityAndRestart() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // With no active network, a CONNECTIVITY_CHANGE command must leave the diagnostics
        // reporting the network as not reachable.
        proxyService.withIntent(new Intent().putExtra("network", ActAPI.CONNECTIVITY_CHANGE)).startCommand(0, 1);
        assertTrue(adminGet("/html/accel_mgr_test?diagnose").contains("0 (not reachable)"));

        // the proxy thread starts the stopped admin service again
        proxyService.withIntent(new Intent(ActProxyService.ACTION_RESTART_SERVICE)).startCommand(0, 2);
        assertTrue(adminGet("/html/accel_mgr_test?diagnose").contains("Accelerator diagnostics"));
    }
}
