/*
 * Drives the ID-card scan flow from the login page's collection button to the OCR result and the
 * collection page. The scanner's answer is faked as an activity result carrying a one-colour JPEG.
 * The backend names the person whose card colour is nearest that image, or answers 404 when none
 * is close. The router key and bundle name set to show the collection button are cleared after
 * each test.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.ocr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewErrorActivity;
import com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco.NewLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives Bitmap real pixels and real JPEG encoding, which scan relies on so that
 * the backend can decode the image.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewOCRActivityTest extends AppTest {

    @After
    public void resetSettings() {
        // These are static fields, so without this reset they would carry into later tests in the
        // same JVM.
        Constant.ROUTER_KEY = Constant.BUNDLE_NAME = "";
    }

    /** The OCR page, opened from login's collection button, after its licence refusal. */
    private Activity ocr() throws InterruptedException {
        // Set before the login page is built, since with these values the test expects the
        // collection button to be visible.
        Constant.ROUTER_KEY = "C000000";
        Constant.BUNDLE_NAME = "qyylbxdyzgrz-alteLio";
        Activity login = Robolectric.buildActivity(NewLoginActivity.class).setup().get();
        View collection = login.findViewById(R.id.login_main_button_collection);
        assertEquals(View.VISIBLE, collection.getVisibility());
        collection.performClick();
        Activity ocr = Robolectric.buildActivity(NewOCRActivity.class, next(login)).setup().get();
        until(() -> ShadowToast.shownToastCount() == 2); // login's licence refusal, then the OCR page's
        assertEquals("联网授权失败，请检查网络状态或咨询服务商", ShadowToast.getTextOfLatestToast());
        return ocr;
    }

    /** What the scanner hands back: a card image of one colour, and the portrait. */
    private static Intent scan(int colour) {
        // A single-colour image makes its mean colour that colour, give or take JPEG rounding; the
        // backend accepts a person only within a colour distance of 60.
        Bitmap card = Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888);
        card.eraseColor(colour);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        card.compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        // The same bytes serve as card image and portrait, and side 0 is passed with them.
        return new Intent().putExtra("idcardImg", jpeg.toByteArray()).putExtra("portraitImg", jpeg.toByteArray()).putExtra("side", 0);
    }

    @Test
    public void scannedCardIsReadAndCollected() throws Exception {
        Activity ocr = ocr();
        // Request code 100 with RESULT_OK is delivered as if the scanner had returned.
        shadowOf(ocr).callOnActivityResult(100, Activity.RESULT_OK, scan(0xFF2E7D32));
        Activity result = Robolectric.buildActivity(NewOCRResultActivity.class, next(ocr)).setup().get();
        // The OCR page closes once it has handed over to the result page.
        assertTrue(ocr.isFinishing());
        assertEquals("440524188001010014", ((TextView) result.findViewById(R.id.ocr_result_textview_id_card)).getText().toString());
        assertEquals("李国强", ((TextView) result.findViewById(R.id.ocr_result_textview_name)).getText().toString());

        result.findViewById(R.id.ocr_result_button_collection).performClick();
        Activity done = Robolectric.buildActivity(NewCollectionActivity.class, next(result)).setup().get();
        done.findViewById(R.id.collection_button_back).performClick();
        assertEquals(NewLoginActivity.class.getName(), next(done).getComponent().getClassName());
        assertTrue(done.isFinishing());
    }

    @Test
    public void unknownCardOpensErrorPage() throws Exception {
        Activity ocr = ocr();
        // A white card is expected to match no person's colour.
        shadowOf(ocr).callOnActivityResult(100, Activity.RESULT_OK, scan(0xFFFFFFFF));
        Intent error = next(ocr);
        assertEquals(NewErrorActivity.class.getName(), error.getComponent().getClassName());
        // The app shows the server's plain-text reply prefixed with its HTTP status.
        assertEquals("服务器异常（404）：未能识别身份证", error.getStringExtra("errorMsg"));
    }
}
