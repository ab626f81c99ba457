package com.fenvotor.android.controller.activity.camera.bulkadd;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * A fragment host whose fragment scans the network for cameras.
 */
public abstract class FragmentHostScanActivity extends FragmentHostActivity {

    protected abstract Fragment createScanFragment(Bundle args);

    @Override
    protected Fragment createFragment(Bundle extras) {
        return createScanFragment(extras);
    }
}
