/*
 * Shows a consent dialog as soon as the activity is created. Allowing clears stored preferences
 * and starts recording through the RecordingService singleton, logging an error when that
 * singleton is absent; declining clears preferences and opts out. Both paths cancel the dialog and
 * finish the activity.
 */
package com.tordaza.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.tordaza.TordaZa;
import com.tordaza.services.recording.RecordingService;
import com.tordaza.utilities.SdkLogger;
import com.tordaza.utilities.SettingsUtils;

import java.util.logging.Level;

public class UEConsentActivity extends Activity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showConsentDialog();
    }

    public final void showConsentDialog() {
        AlertDialog consentDialog = new AlertDialog.Builder(this)
                .setTitle("Help us optimize your experience")
                .setMessage("Please help us improve our app and the experience we provide by allowing us to track your in-app activity. Your screen and gestures will be recorded and sent to third party analytics service, so we can learn how to improve the app's user experience.")
                .setCancelable(false)
                .setPositiveButton("Allow", this::onConsentAllowed)
                .setNegativeButton("Cancel", (dialog, id) -> {
                    SettingsUtils.clearPreferences(getApplicationContext());
                    TordaZa.consentOptOut();
                    dialog.cancel();
                    finish();
                }).create();
        // Together with setCancelable(false), neither the back key nor an outside touch can
        // dismiss the dialog, so one of the two buttons must be chosen.
        consentDialog.setCanceledOnTouchOutside(false);
        consentDialog.show();
    }

    public final void onConsentAllowed(final DialogInterface dialog, final int id) {
        // Preferences are cleared first, the same first step as the decline path.
        SettingsUtils.clearPreferences(getApplicationContext());
        final RecordingService recordingService = RecordingService.getInstance();
        if (recordingService != null)
            recordingService.startRecording();
        else
            SdkLogger.logger.log(Level.SEVERE, "Can't c, Northwind not initialized(EM)");
        dialog.cancel();
        finish();
    }
}
