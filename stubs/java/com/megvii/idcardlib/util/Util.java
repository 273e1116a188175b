// Stand-in for the ID-card-scan SDK's helper: the device's id for the licence request.
package com.megvii.idcardlib.util;

import android.content.Context;

import com.megvii.livenesslib.util.ConUtil;

public class Util {

    public static String getUUIDString(Context context) {
        return ConUtil.getUUIDString(context);
    }
}
