/*
 * Checks self-recognition twice for the same person and business. The first run opens the result
 * page with a verifyId and a congratulation message. The second gets the server's "already
 * recognised" reply, which opens the error page that offers a PDF and carries the ID card.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.content.Intent;
import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

public class NewRecognitionActivityTest extends AppTest {

    /**
     * Each run builds a new recognition page from the same intent, and checks that the ID card is
     * shown in 6-4-4-4 groups before recognition is tapped.
     */
    private Intent recognise(Intent page) throws InterruptedException {
        NewRecognitionActivity recognition = Robolectric.buildActivity(NewRecognitionActivity.class, page).setup().get();
        assertEquals("110105 1949 1231 002X", ((TextView) recognition.findViewById(R.id.recognition_main_textview_idcard)).getText().toString());
        recognition.findViewById(R.id.recognition_main_button_recognition).performClick();
        return next(recognition);
    }

    @Test
    public void recognisedOnceThenAlreadyRecognised() throws Exception {
        Intent page = choose("11010519491231002X", R.id.business_choice_main_button_qyly);
        Intent result = recognise(page);
        assertEquals(NewResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("王秀英", result.getStringExtra("name"));
        // The verifyId is what the result page later uses to fetch the receipt.
        assertNotNull(result.getStringExtra("verifyId"));
        NewResultActivity resultPage = Robolectric.buildActivity(NewResultActivity.class, result).setup().get();
        // The message starts with two tab characters and ends with a line break before its second
        // part.
        assertEquals("\t\t王秀英，恭喜您!\n您已完成本次资格认证",
                ((TextView) resultPage.findViewById(R.id.result_main_textview_msg)).getText().toString());

        // The server remembers the ID card, business type and code, so the same page intent now
        // counts as a repeat.
        Intent again = recognise(page);
        assertEquals(NewErrorWithPFDActivity.class.getName(), again.getComponent().getClassName());
        assertEquals("已完成认证，无需重复认证", again.getStringExtra("errorMsg"));
        assertEquals("11010519491231002X", again.getStringExtra("idCard"));
    }
}
