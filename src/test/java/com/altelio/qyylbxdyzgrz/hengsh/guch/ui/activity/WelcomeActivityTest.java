package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity;

import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class WelcomeActivityTest extends AppTest {

    @Test
    public void showsVersionThenGoesToLogin() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals("v1.0 1", ((TextView) welcome.findViewById(R.id.welcome_version_info)).getText().toString());
        Thread.sleep(500);
        later(3);
        assertEquals(NewLoginActivity.class.getName(), next(welcome).getComponent().getClassName());
    }
}
