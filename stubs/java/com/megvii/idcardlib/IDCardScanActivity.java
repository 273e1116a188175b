// Stand-in for the ID-card-scan SDK's camera screen. No camera can be had here: it closes at
// once with no result (RESULT_CANCELED), as when the user leaves the scan.
package com.megvii.idcardlib;

import android.app.Activity;
import android.os.Bundle;

public class IDCardScanActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
