package com.quaderia.tuneflow;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receiver for app update / boot.
 *
 * On MY_PACKAGE_REPLACED or BOOT_COMPLETED it reloads the saved playback
 * state and forces a complete refresh of every widget.
 */
public class TuneFlowUpdateReceiver extends BroadcastReceiver {

    private static final String TAG = "TuneFlowUpdateReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        Log.i(TAG, "onReceive action: " + action);

        if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ||
            Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            try {
                MediaNotificationService.loadStateFromPrefs(context);
                TuneFlowWidgetBase.updateAllWidgets(context);
                TuneFlowWidgetBase.fetchMissingBitmapsAsync(context);
                Log.i(TAG, "All widgets refreshed on package replace / boot");
            } catch (Exception e) {
                Log.e(TAG, "Error refreshing widgets on update", e);
            }
        }
    }
}
