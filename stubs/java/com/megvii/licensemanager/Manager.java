// Stand-in for the face and ID-card SDK's licence server client. No licence server can be had
// here, so every request for a licence is refused: the registered managers stay unlicensed.
package com.megvii.licensemanager;

import android.content.Context;

public class Manager {

    public Manager(Context context) {
    }

    public void registerLicenseManager(ILicenseManager licenseManager) {
    }

    // The licence server refuses: no licence is given to any registered manager.
    public void takeLicenseFromNetwork(String uuid) {
    }
}
