/*
 * Lets the grid adapter ask its host whether cells are being selected.
 */
package com.fenvotor.android.controller.activity.camera;

public interface CameraListHost {
    boolean isSelectionMode();
}
