/*
 * Names the camera screen's six steps: three shots, then three calibrations.
 */
package com.lanlarix.Enum;

public enum CameraSteps {
    REF_SHOT,
    FRONT_SHOT,
    SIDE_SHOT,
    CALIBRATE_REF_SHOT,
    CALIBRATE_FRONT_SHOT,
    CALIBRATE_SIDE_SHOT
}
