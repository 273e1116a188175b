// Stand-in for the face-liveness SDK's camera screen. No camera can be had here: it closes at
// once with no result (RESULT_CANCELED), as when the user leaves the detection.
package com.megvii.livenesslib;

import android.app.Activity;
import android.os.Bundle;

public class LivenessActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
