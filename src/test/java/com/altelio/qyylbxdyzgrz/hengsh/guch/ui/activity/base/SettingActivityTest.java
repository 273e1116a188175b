/*
 * Checks the hidden way into the settings page, and that a server address saved there is used at
 * once and read back on a later start. A second backend is started on a free port from a copy of
 * the base data with one more person and a new version number. The twentieth tap on the login logo
 * opens settings, where both URLs are pointed at that server. The server is stopped in finally, so
 * its port and thread do not outlive a failed assertion.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.base;

import android.content.Intent;
import android.widget.EditText;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewBusinessChoiceActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewLoginActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;

import backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends AppTest {

    @Test
    public void twentyTapsOpenSettingsWhoseServerTheNextRequestsUse() throws Exception {
        Path otherData = Files.createTempFile("other", ".properties");
        Files.copy(data, otherData, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Files.write of a list writes UTF-8 lines, the charset the backend reads with. When
        // Properties loads a repeated key the later line wins, so this version.number replaces any
        // copied one. The person line holds a name and a hex card colour.
        Files.write(otherData, Arrays.asList("version.number=2", "person.130503670401002=赵秀兰,6A1B9A"), StandardOpenOption.APPEND);
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer other = BackendServer.start(0, otherData);
        String otherUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/cloudserver";
        try {
            NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
            later(10); // the device has been up for longer than the 5 s the taps must fall in
            for (int i = 0; i < 19; i++)
                login.findViewById(R.id.login_main_image_logo).performClick();
            // Nineteen taps must start nothing, so the threshold is exactly twenty taps.
            assertNull(shadowOf(login).getNextStartedActivity());
            login.findViewById(R.id.login_main_image_logo).performClick();
            Intent intent = next(login);
            assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());

            SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
            // The field opens showing the address currently in use.
            assertEquals(Constant.BASE_URL, ((EditText) setting.findViewById(R.id.request_url_edit_text)).getText().toString());
            ((EditText) setting.findViewById(R.id.request_url_edit_text)).setText(otherUrl);
            ((EditText) setting.findViewById(R.id.update_edit_text)).setText(otherUrl);
            // Saving must finish the page, and the next request must already go to the new address
            // without a restart.
            setting.findViewById(R.id.router_key_button).performClick();
            assertTrue(setting.isFinishing());

            // only the other server knows this person
            assertEquals(NewBusinessChoiceActivity.class.getName(), login("130503670401002").getComponent().getClassName());

            // the saved settings are read again at the next start
            Constant.BASE_URL = Constant.UPDATE_URL = "";
            // Both URLs were blanked just before, so the value checked below can only come from
            // what the settings page saved. The other server now reports version 2, and a dialog
            // is expected on this start.
            startWelcome();
            assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(otherUrl, Constant.UPDATE_URL);
        } finally {
            other.stop(0);
        }
    }
}
