/*
 * Checks that the receipt PDF is downloaded, saved under the app's PDF folder by verifyId, and
 * opened in a viewer. It does this from both the result page and the error-with-PDF page that a
 * repeated recognition opens. It also checks both pages' failures: an unknown verifyId gets the
 * server's 404, and a person with no receipt gets a message from the app.
 */
package com.altelio.qyylbxdyzgrz.hengsh.guch.ui.activity.reco;

import android.app.Activity;
import android.content.Intent;

import com.altelio.qyylbxdyzgrz.hengsh.guch.AppTest;
import com.altelio.qyylbxdyzgrz.hengsh.guch.R;
import com.altelio.qyylbxdyzgrz.hengsh.guch.support.constant.Constant;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The receipt PDF, from the result page and from the error-with-PDF page. */
public class NewResultActivityTest extends AppTest {

    private Intent recognise(Intent page) throws InterruptedException {
        Activity recognition = Robolectric.buildActivity(NewRecognitionActivity.class, page).setup().get();
        recognition.findViewById(R.id.recognition_main_button_recognition).performClick();
        return next(recognition);
    }

    /**
     * Both buttons start their next activity only after a download, so the intent is collected the
     * same way on either page.
     */
    private static Intent clickPdf(Activity page, int button) throws InterruptedException {
        page.findViewById(button).performClick();
        return next(page);
    }

    /**
     * The view intent must point at DIR_NAME/PDF/<verifyId>.pdf with the PDF type, and the file
     * must begin with the PDF header.
     */
    private static void assertPdfOpened(Intent view, String verifyId) throws Exception {
        File file = new File(Constant.DIR_NAME + "/PDF/", verifyId + ".pdf");
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(file.getPath(), view.getData().getPath());
        // ISO-8859-1 maps each byte to one char, so the header check is exact for binary content.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
        // Deleting the file makes the second page download it again instead of finding the first
        // page's copy.
        file.delete();
    }

    @Test
    public void bothPagesDownloadSaveAndOpenTheReceipt() throws Exception {
        Intent page = choose("11010519491231002X", R.id.business_choice_main_button_cxyl);
        Intent result = recognise(page);
        String verifyId = result.getStringExtra("verifyId");
        Activity resultPage = Robolectric.buildActivity(NewResultActivity.class, result).setup().get();
        assertPdfOpened(clickPdf(resultPage, R.id.result_main_button_pdf), verifyId);

        // The repeat recognition opens the error-with-PDF page. Its intent has no verifyId, yet
        // the same receipt is expected, so that page finds the earlier one itself.
        Activity errorPage = Robolectric.buildActivity(NewErrorWithPFDActivity.class, recognise(page)).setup().get();
        assertPdfOpened(clickPdf(errorPage, R.id.error_main_button_pdf), verifyId);
    }

    @Test
    public void unknownOrMissingReceiptOpensErrorPage() throws Exception {
        login("11010519491231002X");
        Activity resultPage = Robolectric.buildActivity(NewResultActivity.class,
                new Intent().putExtra("verifyId", "0").putExtra("name", "王秀英")).setup().get();
        assertEquals("服务器异常（404）：认证凭证不存在", clickPdf(resultPage, R.id.result_main_button_pdf).getStringExtra("errorMsg"));

        Activity errorPage = Robolectric.buildActivity(NewErrorWithPFDActivity.class,
                new Intent().putExtra("idCard", "440524188001010014")).setup().get();
        // No server status is shown here: this message comes from the app, for a person with no
        // receipt.
        assertEquals("认证凭证已失效，无法下载 PDF", clickPdf(errorPage, R.id.error_main_button_pdf).getStringExtra("errorMsg"));
    }
}
