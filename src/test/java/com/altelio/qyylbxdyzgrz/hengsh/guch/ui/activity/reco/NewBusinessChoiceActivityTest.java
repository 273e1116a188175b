/*
 * Checks that each of the three business buttons fetches the person's info, opens the recognition
 * page with name and ID card, and sets the matching business type. It also checks that an ID card
 * unknown to the server opens the error page with the server's 404 text.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.content.Intent;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class NewBusinessChoiceActivityTest extends AppTest {

    @Test
    public void eachTypeReadsUserInfoAndOpensRecognition() throws Exception {
        // Index i pairs each button with the business type it must set.
        int[] buttons = {R.id.business_choice_main_button_jgyl, R.id.business_choice_main_button_qyly, R.id.business_choice_main_button_cxyl};
        String[] types = {"JGYL", "QYYL", "CXJMYL"};
        for (int i = 0; i < 3; i++) {
            Intent recognition = choose("440524188001010014", buttons[i]);
            assertEquals(NewRecognitionActivity.class.getName(), recognition.getComponent().getClassName());
            assertEquals("李国强", recognition.getStringExtra("name"));
            assertEquals("440524188001010014", recognition.getStringExtra("idcard"));
            // YW_TYPE is static, so each pass checks the value its own button left there.
            assertEquals(types[i], Constant.YW_TYPE);
        }
    }

    @Test
    public void unknownPersonOpensErrorPage() throws Exception {
        // Logging in first gives the app a token; without one, the user-info request would get 401
        // instead of the 404 checked below.
        login("440524188001010014");
        NewBusinessChoiceActivity choice = Robolectric.buildActivity(NewBusinessChoiceActivity.class,
                new Intent().putExtra("idcard", "130503670401002")).setup().get();
        choice.findViewById(R.id.business_choice_main_button_jgyl).performClick();
        assertEquals("服务器异常（404）：未找到该身份证号的参保人员", next(choice).getStringExtra("errorMsg"));
    }
}
