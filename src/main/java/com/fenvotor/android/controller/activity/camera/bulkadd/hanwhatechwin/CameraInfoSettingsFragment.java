/*
 * Shows a camera picked from the UDP scan and saves it to the shared camera list. The arguments
 * carry the model, IP, MAC and HTTP port under UDPScanFragment's keys. onCreateView fills the
 * labels and a name field from them. The save button's onClick checks the name, builds the
 * camera's JSON and closes the activity.
 */
package com.fenvotor.android.controller.activity.camera.bulkadd.hanwhatechwin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenvotor.android.FenvotorApplication;
import com.fenvotor.android.common.R;
import com.fenvotor.android.model.camera.Camera;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows a found camera's info and adds it, under the name given, to the app's camera list.
 */
public class CameraInfoSettingsFragment extends Fragment implements View.OnClickListener {

    private EditText nameEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_info_settings, container, false);
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.camera_model_text)).setText(getString(R.string.label_camera_model_format, args.getString(UDPScanFragment.EXTRA_MODEL)));
        ((TextView) view.findViewById(R.id.camera_ip_text)).setText(getString(R.string.label_camera_ip_format, args.getString(UDPScanFragment.EXTRA_IP)));
        ((TextView) view.findViewById(R.id.camera_mac_text)).setText(getString(R.string.label_camera_mac_format, args.getString(UDPScanFragment.EXTRA_MAC)));
        nameEdit = (EditText) view.findViewById(R.id.camera_name_edit);
        // The model is the default name, so the user can save without typing one.
        nameEdit.setText(args.getString(UDPScanFragment.EXTRA_MODEL));
        view.findViewById(R.id.save_button).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        String name = nameEdit.getText().toString().trim();
        // A name of only spaces trims to empty and is refused with an error on the field, and
        // nothing is added.
        if (name.length() < 1) {
            nameEdit.setError(getString(R.string.error_camera_name_empty));
            return;
        }
        Bundle args = getArguments();
        JSONObject json = new JSONObject();
        try {
            // The MAC becomes the camera's hash, the key under which MediaRepository files this
            // camera's events and motion.
            json.put("hash", args.getString(UDPScanFragment.EXTRA_MAC));
            json.put("name", name);
            json.put("ip", args.getString(UDPScanFragment.EXTRA_IP));
            // The port is stored as the text that the scan reply held.
            json.put("port", args.getString(UDPScanFragment.EXTRA_HTTP_PORT));
            json.put("model", args.getString(UDPScanFragment.EXTRA_MODEL));
        } catch (JSONException e) {
            // put only fails for a null key or a non-finite number, and every value here is a
            // string under a fixed key.
            throw new IllegalStateException(e);
        }
        // The camera goes to the end of the list, and the camera grid shows it on its next reload.
        FenvotorApplication.from(getActivity()).cameras.add(new Camera(json));
        getActivity().finish();
    }
}
