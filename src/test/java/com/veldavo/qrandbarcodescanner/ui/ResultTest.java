/*
 * Drives the result screen end to end in Robolectric. Each test feeds one generated code through
 * the camera preview of a freshly started capture screen, then checks the views, buttons, started
 * intents, clipboard, saved history and dialogs that result. The URL, product, Wi-Fi and failure
 * cases map to the branches of ResultHandler, ResultActionsHelper and WifiResultHandler, and a
 * shared helper walks the Wi-Fi connect press up to the permission request.
 */
package com.veldavo.qrandbarcodescanner.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fastqrscanner.client.history.HistoryManager;
import com.google.zxing.BarcodeFormat;
import com.veldavo.qrcode.qrreader.scanner.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResultTest {

    private static final String URL = "https://example.com/page";
    /**
     * A Wi-Fi payload with network home, type WPA and key secret, so connecting takes the
     * pre-shared key branch.
     */
    private static final String WIFI = "WIFI:S:home;T:WPA;P:secret;;";

    private BarcodeCaptureActivity activity;
    private ClipboardManager clipboard;

    @Before
    public void setUp() {
        activity = Frames.start();
        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void urlResultShowsItsDetailsAndButtonsAndIsCopiedAndSaved() throws Exception {
        Frames.scan(activity, URL, BarcodeFormat.QR_CODE);

        assertEquals("QR_CODE, ", text(R.id.format_text_view));
        assertEquals("URL", text(R.id.history_type_text_view));
        CharSequence contents = ((TextView) activity.findViewById(R.id.contents_text_view)).getText();
        assertEquals(1, ((Spanned) contents).getSpans(0, contents.length(), UnderlineSpan.class).length);
        ViewGroup row1 = (ViewGroup) activity.findViewById(R.id.row1);
        assertEquals("Open", label(row1, 0));
        assertEquals("Share", label(row1, 1));
        assertEquals("Web search", label(row1, 2));
        // Row one has four slots; a URL fills three, the fourth stays invisible, and the second
        // row is hidden.
        assertEquals(View.INVISIBLE, row1.getChildAt(3).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.row2).getVisibility());

        row1.getChildAt(0).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(URL, opened.getDataString());
        // Copying to the clipboard is on by default, and by now the scan has been saved once.
        assertEquals(URL, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(1, new HistoryManager(activity).getHistoryItems().size());

        // The menu is built by hand from the fragment in the container; both ad items are
        // expected, ourads_menu because the activity reports house ads.
        RoboMenu menu = new RoboMenu(activity);
        activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .onCreateOptionsMenu(menu, activity.getMenuInflater());
        assertNotNull(menu.findItem(R.id.ourads_menu));
        assertNotNull(menu.findItem(R.id.noads_menu));
    }

    @Test
    public void productCodeShowsSearchLink() throws Exception {
        // This EAN-13 code parses as a product result, so the supplement view gets the search
        // link.
        Frames.scan(activity, "5901234123457", BarcodeFormat.EAN_13);

        TextView link = (TextView) activity.findViewById(R.id.contents_supplement_text_view);
        assertTrue(link.getText().toString().contains("5901234123457"));
        link.performClick();
        // The search URL ends with the code as the q parameter.
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("q=5901234123457"));
    }

    @Test
    public void clipboardPreferenceOffCopiesNothing() throws Exception {
        // Committed before the scan, so the result screen reads the preference when it opens.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean("g_preferences_copy_to_clipboard", false).commit();
        Frames.scan(activity, URL, BarcodeFormat.QR_CODE);

        assertFalse(clipboard.hasPrimaryClip());
    }

    @Test
    public void intentThatNoAppTakesIsReported() throws Exception {
        Frames.scan(activity, URL, BarcodeFormat.QR_CODE);
        // With activity checking on, an intent that no activity resolves throws
        // ActivityNotFoundException, so startOrReport shows its toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((ViewGroup) activity.findViewById(R.id.row1)).getChildAt(1).performClick();

        // Child 1 of a URL result is Share; the toast names the display text, which here is the
        // URL.
        assertEquals("No app can open " + URL, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wifiConnectAsksForThePermissionAndThenAddsTheNetwork() throws Exception {
        ShadowActivity.PermissionsRequest request = connectWithoutPermission();
        // A Wi-Fi result is not copied to the clipboard.
        assertFalse(clipboard.hasPrimaryClip());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant alone does not press the button; Connect is pressed again once the activity
        // has the result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        ((ViewGroup) activity.findViewById(R.id.row1)).getChildAt(0).performClick();

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Both values come back wrapped in double quotes by WifiResultHandler.quoted.
        assertEquals("\"home\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals("\"secret\"", wifi.getConfiguredNetworks().get(0).preSharedKey);
    }

    @Test
    public void wifiPermissionDeniedShowsDialogThatFinishes() throws Exception {
        ShadowActivity.PermissionsRequest request = connectWithoutPermission();
        // Denying shows a dialog whose positive button finishes the activity.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /** Connect without the permission shows the snackbar; its OK asks for the permission. */
    private ShadowActivity.PermissionsRequest connectWithoutPermission() throws Exception {
        Frames.scan(activity, WIFI, BarcodeFormat.QR_CODE);
        ViewGroup row1 = (ViewGroup) activity.findViewById(R.id.row1);
        assertEquals("Connect", label(row1, 0));
        row1.getChildAt(0).performClick();
        // Runs pending main-thread work so the snackbar is in place before its action view is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // The snackbar's action is what makes the permission request; the test takes the last
        // request recorded.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        return request;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String label(ViewGroup row, int index) {
        return ((TextView) row.getChildAt(index).findViewById(R.id.label)).getText().toString();
    }
}
