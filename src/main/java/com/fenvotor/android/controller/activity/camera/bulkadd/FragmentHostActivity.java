package com.fenvotor.android.controller.activity.camera.bulkadd;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Shows the fragment that createFragment makes from the intent's extras. A re-created activity
 * keeps the fragment that its fragment manager restores.
 */
public abstract class FragmentHostActivity extends FragmentActivity {

    protected abstract Fragment createFragment(Bundle extras);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, createFragment(getIntent().getExtras()))
                    .commit();
        }
    }
}
