// Stand-in for the face and ID-card SDK's licence manager (served by no registry here): what
// Manager registers.
package com.megvii.licensemanager;

public interface ILicenseManager {

    // Greater than 0 only while a licence is held.
    long checkCachedLicense();
}
