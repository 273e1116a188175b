/*
 * Covers the login page: which ID-card shapes are accepted, login after the licence refusal and a
 * passed liveness check, a failed liveness check, an ID card the server does not know, and leaving
 * the app with two back presses. Each test opens a fresh page through enter, which waits for the
 * first toast, because the licence check answers later than the click. Liveness results are fed in
 * directly through onActivityResult with request code 100.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class NewLoginActivityTest extends AppTest {

    /**
     * Set by enter; the helpers and checks below act on this page.
     */
    private NewLoginActivity login;

    private void enter(String idCard) throws InterruptedException {
        login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_main_edittext_idcard)).setText(idCard);
        login.findViewById(R.id.login_main_button_prelogin).performClick();
        // The toast comes from work that finishes after performClick returns, so the test polls
        // for it.
        until(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    @Test
    public void idCardPatterns() throws Exception {
        // This only opens a page. Each check below resets toasts first, so whatever enter waited
        // for does not count.
        enter("");
        // Accepted: 15 digits, 18 digits, and a final X. The first 17 digits of the last two are
        // the same while the last characters differ, so no check digit is verified.
        String[] accepted = {"130503670401001", "110105194912310021", "11010519491231002X"};
        // Refused, in order: month 13 in the 15-digit form, 16 digits, area code starting with 0,
        // month 13, day 32, final Y, and year 0949.
        String[] refused = {"130503671301001", "1305036704010012", "010105194912310021", "110105194913310021",
                "110105194912320021", "11010519491231002Y", "110105094912310021"};
        for (String idCard : accepted)
            assertEquals(idCard, null, toastAfterNext(idCard));
        for (String idCard : refused)
            assertEquals(idCard, "请输入正确的身份证号码", toastAfterNext(idCard));
    }

    /** Types the ID card on the open login page, taps next; returns the toast it showed at once. */
    private String toastAfterNext(String idCard) {
        // Without the reset, a toast from an earlier check would be read as this one's.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.login_main_edittext_idcard)).setText(idCard);
        login.findViewById(R.id.login_main_button_prelogin).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void licenceRefusedThenLivenessLogsIn() throws Exception {
        enter("11010519491231002x");
        // The field shows the digits in groups of 6-4-4-4 and turns a lowercase x into X.
        assertEquals("110105 1949 1231 002X", ((EditText) login.findViewById(R.id.login_main_edittext_idcard)).getText().toString());
        assertEquals("联网授权失败，请检查网络状态或咨询服务商", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, login.findViewById(R.id.login_guide_ll).getVisibility());

        login.onActivityResult(100, Activity.RESULT_OK, liveness(login.getString(R.string.verify_success)));
        Intent next = next(login);
        assertEquals(NewBusinessChoiceActivity.class.getName(), next.getComponent().getClassName());
        // The ID card passed on has its spaces removed and keeps the capital X.
        assertEquals("11010519491231002X", next.getStringExtra("idcard"));
        // A token is stored only after the server accepts the login.
        assertFalse(Constant.TOKEN.isEmpty());
    }

    @Test
    public void failedLivenessOpensErrorPage() throws Exception {
        enter("440524188001010014");
        login.onActivityResult(100, Activity.RESULT_OK, liveness("检测失败：动作超时"));
        Intent next = next(login);
        assertEquals(NewErrorActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("检测失败：动作超时", next.getStringExtra("errorMsg"));
    }

    @Test
    public void unknownPersonGetsServerMessage() throws Exception {
        enter("130503670401002");
        login.onActivityResult(100, Activity.RESULT_OK, liveness(login.getString(R.string.verify_success)));
        Intent next = next(login);
        assertEquals(NewErrorActivity.class.getName(), next.getComponent().getClassName());
        // Here the 404 comes from the login request itself, since the server does not know this
        // person.
        assertEquals("服务器异常（404）：未找到该身份证号的参保人员", next.getStringExtra("errorMsg"));
    }

    @Test
    public void secondBackPressWithinTwoSecondsExits() throws Exception {
        enter("");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        ShadowToast.reset();
        // The first press is consumed and only warns, so the page stays open.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());

        // Turns the System.exit that the second press makes into an exception the test can catch,
        // so the test JVM keeps running. checkPermission allows everything else, including
        // removing this manager below.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The second press comes right after the first, well inside the two seconds.
            login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            fail("no exit");
        } catch (SecurityException e) {
            // Status 0 means a normal exit.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally, so later tests can still exit and set managers normally.
            System.setSecurityManager(null);
        }
        assertTrue(login.isFinishing());
    }
}
