/*
 * Robolectric tests of the consent dialog shown by UEConsentActivity, run with a stored config and
 * an earlier opt-out already in place. Each test opens the activity through open(), which checks
 * the dialog's title and sets the activity field. It then clicks one button and checks whether
 * recording is active and that the activity is finishing. Allow must turn recording on despite the
 * opt-out. Cancel must stop it, empty the preferences and keep later starts from recording.
 */
package com.tordaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;

import com.tordaza.services.recording.RecordingService;
import com.tordaza.ui.UEConsentActivity;
import com.tordaza.utilities.SettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ConsentScreenTest {
    private TestHost host;

    @Before
    public void setUp() throws Exception {
        host = new TestHost(TestHost.config(true, ""));
        // Saving stores the JSON and keeps the parsed config in memory, where it stays even after
        // the preferences are cleared.
        SettingsUtils.saveAppConfig(host.app, host.configJson);
        // An opt-out from an earlier consent choice, which Allow has to override.
        SettingsUtils.getPreferences(host.app).edit().putBoolean("optOut", true).commit();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private UEConsentActivity activity;

    private AlertDialog open() {
        activity = Robolectric.buildActivity(UEConsentActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Help us optimize your experience", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    @Test
    public void allowStartsRecordingAfterAnEarlierOptOut() {
        AlertDialog dialog = open();
        Button allow = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Allow", allow.getText().toString());
        allow.performClick();
        TestHost.idle();

        assertTrue(RecordingService.getInstance().isRecordingActive());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelOptsOutAndClearsPreferences() {
        RecordingService.getInstance().startRecording();
        // A stored logging secret, checked after Cancel to show that the preferences were emptied.
        SettingsUtils.getPreferences(host.app).edit().putString("ddk", "secret").commit();
        AlertDialog dialog = open();
        Button cancel = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Cancel", cancel.getText().toString());
        cancel.performClick();
        TestHost.idle();

        assertFalse(RecordingService.getInstance().isRecordingActive());
        assertNull(SettingsUtils.getPreferences(host.app).getString("ddk", null));
        assertTrue(activity.isFinishing());
        // A start requested after the opt-out must leave recording off.
        RecordingService.getInstance().startRecording();
        assertFalse(RecordingService.getInstance().isRecordingActive());
    }
}
