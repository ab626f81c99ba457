package com.fenvotor.android.model.camera;

import org.json.JSONObject;

/**
 * One camera, kept as its JSON object.
 */
public class Camera {

    private final JSONObject json;

    public Camera(JSONObject json) {
        this.json = json;
    }

    public String getHash() {
        return getJsonField("hash");
    }

    public String getName() {
        return getJsonField("name");
    }

    /**
     * Null when the field is absent.
     */
    public String getJsonField(String name) {
        return json.isNull(name) ? null : json.optString(name);
    }
}
