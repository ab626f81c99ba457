/*
 * Supplies the scan screen's fragment: createScanFragment passes the received arguments straight
 * to UDPScanFragment.newInstance and returns the result.
 */
package com.fenvotor.android.controller.activity.camera.bulkadd.hanwhatechwin;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenvotor.android.controller.activity.camera.bulkadd.FragmentHostScanActivity;

public class HTUDPScanActivity extends FragmentHostScanActivity {

    @Override
    protected Fragment createScanFragment(Bundle args) {
        return UDPScanFragment.newInstance(args);
    }
}
