/*
 * Replaces the backend with a server that returns one fixed 200 body for every path, then checks
 * how the app handles it. An empty answer sends login and user info to the error page with the
 * generic message. A non-JSON answer is ignored by the version check, so the welcome screen goes
 * on to login without a dialog.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.support.net;

import android.app.Activity;
import android.content.Intent;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.WelcomeActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewBusinessChoiceActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewLoginActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A server that answers every request with 200 and the same body, empty or not JSON. */
public class ServerAnswersTest extends AppTest {

    /**
     * Stops the backend that AppTest started and points both URLs at the new server; TOKEN keeps
     * the value that backend() set.
     */
    private void answering(String body) throws Exception {
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, since 0 would mean a chunked body
            // of unknown length.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        Constant.BASE_URL = Constant.UPDATE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/cloudserver";
    }

    /**
     * Starts the business choice page directly with an ID extra, skipping login, clicks the
     * button, and returns the errorMsg extra of the page it opens.
     */
    private static String errorOfUserInfo() throws InterruptedException {
        Activity choice = Robolectric.buildActivity(NewBusinessChoiceActivity.class,
                new Intent().putExtra("idcard", "11010519491231002X")).setup().get();
        choice.findViewById(R.id.business_choice_main_button_jgyl).performClick();
        return next(choice).getStringExtra("errorMsg");
    }

    @Test
    public void emptyAnswersOpenTheErrorPage() throws Exception {
        answering("");
        assertEquals("服务器异常，请稍后再试", login("11010519491231002X").getStringExtra("errorMsg"));
        assertEquals("服务器异常，请稍后再试", errorOfUserInfo());
    }

    @Test
    public void unparsableAnswersAreNotUsed() throws Exception {
        answering("oops");
        assertEquals("服务器异常，请稍后再试", errorOfUserInfo());

        WelcomeActivity welcome = startWelcome();
        // No update dialog appears, because the version answer cannot be parsed and is dropped.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(NewLoginActivity.class.getName(), next(welcome).getComponent().getClassName());
    }
}
