// Stand-in for the face-liveness SDK's helper: the device's id for the licence request.
package com.megvii.livenesslib.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

public class ConUtil {

    public static String getUUIDString(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes()).toString();
    }
}
