/*
 * Checks recognition on behalf of another person, started from the recognition page of a logged-in
 * user. The relative's ID card is entered, formatted and looked up, then shown with a masked name.
 * Liveness is then started for the relative's ID card rather than the user's, and passing it opens
 * the result page. Malformed input is refused locally, and a well-formed ID card unknown to the
 * server gets the server's 404 text.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.megvii.livenesslib.LivenessActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewOthersRecognitionFirstActivityTest extends AppTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void relativeIsShownMaskedThenRecognised() throws Exception {
        // The logged-in user and the relative are different people, so the checks below show which
        // identity each step uses.
        Activity recognition = Robolectric.buildActivity(NewRecognitionActivity.class,
                choose("11010519491231002X", R.id.business_choice_main_button_jgyl)).setup().get();
        recognition.findViewById(R.id.recognition_main_button_othersrecognition).performClick();
        Activity others = Robolectric.buildActivity(NewOthersRecognitionFirstActivity.class, next(recognition)).setup().get();

        ((EditText) others.findViewById(R.id.other_main_edittext_idcard)).setText("440524188001010014");
        assertEquals("440524 1880 0101 0014", text(others, R.id.other_main_edittext_idcard));
        others.findViewById(R.id.other_main_button_prelogin).performClick();
        // The lookup finishes after the click, so the test waits for the begin section to appear.
        until(() -> others.findViewById(R.id.other_begin_ll).getVisibility() == View.VISIBLE);
        // The name keeps its first character and stars the rest, while the ID card is shown in
        // full.
        assertEquals("李**", text(others, R.id.other_begin_textview_name));
        assertEquals("440524 1880 0101 0014", text(others, R.id.other_begin_textview_idcard));

        others.findViewById(R.id.other_begin_button_recognition).performClick();
        // These two clicks move through the begin and guide sections to the liveness screen.
        others.findViewById(R.id.other_guide_button_login).performClick();
        Intent live = next(others);
        assertEquals(LivenessActivity.class.getName(), live.getComponent().getClassName());
        // Liveness carries the relative's ID card, not the logged-in one.
        assertEquals("440524188001010014", live.getStringExtra("idcard"));

        // receiveResult delivers the result to the request that started this intent, as if the
        // liveness screen had returned.
        shadowOf(others).receiveResult(live, Activity.RESULT_OK, liveness(others.getString(R.string.verify_success)));
        Intent result = next(others);
        assertEquals(NewResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("李国强", result.getStringExtra("name"));
        // The page closes once the result page is opened.
        assertTrue(others.isFinishing());
    }

    @Test
    public void wrongOrUnknownIdCardIsRefused() throws Exception {
        login("11010519491231002X");
        // Opened without an intent; the login above supplies the token the lookup needs.
        Activity others = Robolectric.buildActivity(NewOthersRecognitionFirstActivity.class).setup().get();
        EditText idCard = others.findViewById(R.id.other_main_edittext_idcard);
        // 16 digits are refused by the local check, before any request is made.
        idCard.setText("4405241880010100");
        others.findViewById(R.id.other_main_button_prelogin).performClick();
        assertEquals("请输入正确的身份证号码", ShadowToast.getTextOfLatestToast());

        // Well-formed, but the server holds no person with this number.
        idCard.setText("440524188001010015");
        others.findViewById(R.id.other_main_button_prelogin).performClick();
        assertEquals("服务器异常（404）：未找到该身份证号的参保人员", next(others).getStringExtra("errorMsg"));
    }
}
