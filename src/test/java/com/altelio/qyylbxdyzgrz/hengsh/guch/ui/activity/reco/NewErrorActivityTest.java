/*
 * Checks the two buttons of the error page while a recognition page lies beneath it. Back closes
 * only the error page. Exit also closes the earlier page and starts login again.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewErrorActivityTest extends AppTest {

    @Test
    public void backReturnsAndExitClosesEveryPageForLogin() throws Exception {
        // The recognition page is opened only so there is an earlier activity whose finishing can
        // be checked.
        Intent page = choose("440524188001010014", R.id.business_choice_main_button_jgyl);
        Activity recognition = Robolectric.buildActivity(NewRecognitionActivity.class, page).setup().get();
        Intent failed = new Intent().putExtra("errorMsg", "检测失败：动作超时");

        Activity error = Robolectric.buildActivity(NewErrorActivity.class, failed).setup().get();
        assertEquals("检测失败：动作超时", ((TextView) error.findViewById(R.id.error_main_textview_msg)).getText().toString());
        error.findViewById(R.id.error_main_button_back).performClick();
        assertTrue(error.isFinishing());
        // Back must leave the page underneath open.
        assertFalse(recognition.isFinishing());

        // A fresh error page is needed, because the first one has already finished.
        error = Robolectric.buildActivity(NewErrorActivity.class, failed).setup().get();
        error.findViewById(R.id.error_main_button_exit).performClick();
        // Exit reaches beyond its own page and finishes the recognition page too.
        assertTrue(recognition.isFinishing());
        assertEquals(NewLoginActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
    }
}
