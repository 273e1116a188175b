/*
 * Drives the welcome screen against the backend. It covers the version text shown and the move to
 * login, the absence of navigation when the screen is destroyed before its delay ends, and the
 * optional update that can be downloaded or ignored. It also covers the enforced update, whose
 * refusal closes the app.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.utils.SPUtils;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WelcomeActivityTest extends AppTest {

    /**
     * Takes the most recent dialog and fails unless its message matches, so each step also checks
     * which dialog is showing.
     */
    private static AlertDialog dialog(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the tasks due now on the main looper, so the click's effects, such as a follow-up
        // dialog, take place.
        later(0);
    }

    @Test
    public void showsVersionThenGoesToLogin() throws Exception {
        WelcomeActivity welcome = startWelcome();
        assertEquals("v1.0 1", ((TextView) welcome.findViewById(R.id.welcome_version_info)).getText().toString());
        assertEquals(NewLoginActivity.class.getName(), next(welcome).getComponent().getClassName());

        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        answered();
        // Destroying the screen before the 3 seconds pass must cancel the pending move to login.
        left.pause().stop().destroy();
        later(3);
        assertNull(shadowOf(left.get()).getNextStartedActivity());
    }

    @Test
    public void newerVersionIsOfferedDownloadedOrIgnored() throws Exception {
        // A server version of 2 is newer than the app's version code of 1, so the update dialog is
        // offered.
        backend("version.number=2");
        WelcomeActivity welcome = startWelcome();
        click(dialog("应用已经发布了新版本，请下载获取更好的体验。"), DialogInterface.BUTTON_POSITIVE);
        // The test device has no active Wi-Fi, so a second dialog asks about using mobile data
        // first.
        click(dialog("当前网络环境为数据流量，是否更新？"), DialogInterface.BUTTON_POSITIVE);
        DownloadManager downloads = (DownloadManager) welcome.getSystemService(DownloadManager.class);
        // The download address comes from the version answer, not from the test server's own port.
        assertEquals("http://127.0.0.1:8081/cloudserver/app/download",
                shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());

        welcome = startWelcome();
        click(dialog("应用已经发布了新版本，请下载获取更好的体验。"), DialogInterface.BUTTON_NEUTRAL);
        // Ignoring the update stores the offered version under ignoreVersion in the setting
        // preferences, and the app moves on to login.
        assertEquals(2, new SPUtils(welcome, "setting").getInt("ignoreVersion"));
        assertEquals(NewLoginActivity.class.getName(), next(welcome).getComponent().getClassName());

        // Dialogs are reset so the next check shows that the ignored version is not offered again.
        ShadowDialog.reset();
        welcome = startWelcome();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(NewLoginActivity.class.getName(), next(welcome).getComponent().getClassName());
    }

    @Test
    public void enforcedUpdateRefusedClosesTheApp() throws Exception {
        backend("version.number=2", "version.enforcement=1");
        WelcomeActivity welcome = startWelcome();
        AlertDialog dialog = dialog("应用已经发布了新版本，本版本将不再可用，请下载新版本获取更好的体验。");
        // The enforced dialog cannot be dismissed with Back.
        assertFalse(shadowOf(dialog).isCancelable());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Refusing finishes the welcome screen without starting login.
        assertTrue(welcome.isFinishing());
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }
}
