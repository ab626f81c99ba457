/*
 * Supplies the screen's content as a new CameraInfoSettingsFragment from createFragment, with the
 * extras it is given attached unchanged as the fragment's arguments.
 */
package com.fenvotor.android.controller.activity.camera.bulkadd.hanwhatechwin;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.fenvotor.android.controller.activity.camera.bulkadd.FragmentHostActivity;

public class HTCameraInfoSettingsActivity extends FragmentHostActivity {

    /**
     * Create Fragment
     */
    @Override
    protected Fragment createFragment(Bundle extras) {
        CameraInfoSettingsFragment fragment = new CameraInfoSettingsFragment();
        fragment.setArguments(extras);
        return fragment;
    }

}
