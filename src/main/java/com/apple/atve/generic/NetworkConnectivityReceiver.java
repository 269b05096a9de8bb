/*
 * Classifies the active network as "Wi-Fi", "Ethernet" or "None" and passes that label to native
 * code whenever a connectivity-change broadcast arrives.
 */
package com.apple.atve.generic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import android.util.Log;
import com.apple.atve.luna.Native;

public class NetworkConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The type is computed for every broadcast, but it is forwarded only for the connectivity
        // action below.
        String connectionType = getNetworkConnectionType(context);

        Log.d("NetworkConnectivityRx", "Network changed");

        if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Native.OnNetworkConnectivityChanged(connectionType);
        }
    }

    /**
     * Returns "None" when there is no active network, when it is not connected, or when its
     * transport is neither Wi-Fi nor Ethernet, such as mobile data.
     */
    public String getNetworkConnectionType(Context context){
        Log.d("NetworkConnectivityRx", "getNetworkConnectionType");

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();

        if (context.getSystemService(Context.CONNECTIVITY_SERVICE) != null) {
            if (activeNetwork != null && activeNetwork.isConnected()) {
                if(activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                    return "Wi-Fi";
                } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                    return "Ethernet";
                }
            }
        }
        else {
            Log.d("LunaDeviceProperties", "getNetworkConnectionType: Cannot get system service: ");
        }
        return "None";
    }

}
