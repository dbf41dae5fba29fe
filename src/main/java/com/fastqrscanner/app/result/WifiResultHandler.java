/*
 * Handles a Wi-Fi code: the screen shows a single Connect button, whatever index is asked for.
 * Pressing it first checks the fine-location permission. Without it, the press is handed to
 * permissionCallback and nothing else happens, so the caller must set that field before any press
 * and press again after the grant. With the permission, the network's settings are built into a
 * WifiConfiguration, which is added and enabled through WifiManager.
 */
package com.fastqrscanner.app.result;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.support.v4.content.ContextCompat;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.veldavo.qrcode.qrreader.scanner.R;

/**
 * A Wi-Fi network: its one button, Connect, adds the network and joins it once the location
 * permission is granted.
 */
public class WifiResultHandler extends ResultHandler {

    public interface PermissionRequestCallback {
        void onPermissionRequired();
    }

    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION};

    public PermissionRequestCallback permissionCallback;

    public WifiResultHandler(Activity activity, ParsedResult parsedResult) {
        super(activity, parsedResult);
    }

    @Override
    public boolean areContentsSecure() {
        return true;
    }

    @Override
    public int getButtonCount() {
        return 1;
    }

    @Override
    public int getButtonIcon(int index) {
        return R.drawable.button_wifi;
    }

    @Override
    public int getButtonText(int index) {
        return R.string.button_wifi;
    }

    @Override
    public void handleButtonPress(int index) {
        if (ContextCompat.checkSelfPermission(activity, PERMISSIONS[0]) != PackageManager.PERMISSION_GRANTED) {
            permissionCallback.onPermissionRequired();
            return;
        }
        WifiParsedResult wifi = (WifiParsedResult) getParsedResult();
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = quoted(wifi.getSsid());
        config.hiddenSSID = wifi.isHidden();
        String security = wifi.getNetworkEncryption();
        // WEP keys go in the first key slot with no key management, and an empty or nopass type
        // means an open network. Any other type, such as WPA, is taken as a pre-shared key.
        if ("WEP".equals(security)) {
            config.wepKeys[0] = quoted(wifi.getPassword());
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (security == null || security.isEmpty() || "nopass".equals(security)) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = quoted(wifi.getPassword());
        }
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // addNetwork returns the new network's id, which enableNetwork then joins; passing true
        // makes it the network to connect to, disabling the other configured networks.
        wifiManager.enableNetwork(wifiManager.addNetwork(config), true);
    }

    /**
     * SSIDs and keys are passed in double quotes, so home is stored as "home".
     */
    private static String quoted(String value) {
        return '"' + value + '"';
    }
}
