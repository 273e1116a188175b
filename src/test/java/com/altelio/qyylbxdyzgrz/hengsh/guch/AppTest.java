package com.altelio.qyylbxdyzgrz.hengsh.guch;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.WelcomeActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewBusinessChoiceActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewLoginActivity;
import com.sun.net.httpserver.HttpServer;
import com.zhy.http.okhttp.request.RequestCall;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Base of the app's tests: the backend stand-in on a free port, the app's settings pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected HttpServer server;
    protected Path data;

    @Before
    public void startBackend() throws Exception {
        data = Files.createTempFile("backend", ".properties");
        Files.copy(Paths.get("stubs/backend/backend.properties"), data, StandardCopyOption.REPLACE_EXISTING);
        backend();
    }

    /** (Re)starts the backend stand-in with these lines added to its data file. */
    protected void backend(String... lines) throws Exception {
        if (server != null)
            server.stop(0);
        Files.write(data, Arrays.asList(lines), StandardOpenOption.APPEND);
        server = BackendServer.start(0, data);
        Constant.BASE_URL = Constant.UPDATE_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/cloudserver";
        Constant.TOKEN = "";
    }

    @After
    public void stopBackend() {
        server.stop(0);
    }

    /** Runs the main looper until the condition holds, letting network answers arrive. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    protected static void later(long seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * Waits, without moving the clock, until no HTTP request is in flight (the helper posts each
     * answer to the main looper before its request counts as finished), then runs what was posted.
     */
    protected static void answered() throws InterruptedException {
        Dispatcher dispatcher = ReflectionHelpers.<OkHttpClient>getStaticField(RequestCall.class, "CLIENT").dispatcher();
        until(() -> dispatcher.runningCallsCount() + dispatcher.queuedCallsCount() == 0);
        ShadowLooper.idleMainLooper();
    }

    /** Waits for the activity to start another one and returns its intent. */
    protected static Intent next(Activity activity) throws InterruptedException {
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the app at its welcome page and lets its version check and delay pass. */
    protected static WelcomeActivity startWelcome() throws InterruptedException {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        answered();
        later(3);
        return welcome;
    }

    /** Logs in as the user does, the liveness result handed back; returns the business choice's intent. */
    protected static Intent login(String idCard) throws InterruptedException {
        NewLoginActivity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_main_edittext_idcard)).setText(idCard);
        login.findViewById(R.id.login_main_button_prelogin).performClick();
        shadowOf(login).callOnActivityResult(100, Activity.RESULT_OK, liveness(login.getString(R.string.verify_success)));
        return next(login);
    }

    /** Logs in and picks the business with this button; returns the recognition page's intent. */
    protected static Intent choose(String idCard, int button) throws InterruptedException {
        Activity choice = Robolectric.buildActivity(NewBusinessChoiceActivity.class, login(idCard)).setup().get();
        choice.findViewById(button).performClick();
        return next(choice);
    }

    /** What the liveness SDK hands back: its result text and the photos, as base64. */
    protected static Intent liveness(String result) {
        String photo = android.util.Base64.encodeToString(new byte[]{1, 2, 3}, android.util.Base64.NO_WRAP);
        return new Intent().putExtra("result", "{\"result\":\"" + result + "\"}").putExtra("delta", "delta")
                .putExtra("bestPhoto", photo).putExtra("envPhoto", photo);
    }
}
