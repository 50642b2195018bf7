package com.ixvovel.ahadite.kodssiya;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Declared in the manifest for android.net.conn.CONNECTIVITY_CHANGE. It keeps the last answer, so
 * code without a Context can ask whether the network is available. Available until told otherwise.
 */
public class NetworkState extends BroadcastReceiver {

  private static volatile boolean available = true;

  public static boolean isAvailable() {
    return available;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
      available = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
    }
  }
}
