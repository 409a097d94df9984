/*
 * Holds one algorithm's code, capture type, numeric bio type and liveness checks as Gson-exposed
 * fields. Setters lowercase strings and turn null into an empty value. The getters repeat that
 * null check because deserialization writes fields directly and can leave them null.
 */
package com.syraren.ims.api;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.Expose;

public class AlgInfo implements IMSJsonable {

	@Expose
	private String code = "";
	@Expose
	private String captureType = "";
	@Expose
	private int bioType;
	@Expose
	private LivenessCheckInfo[] livenessChecks;

    public @NonNull String getCode() {
        if(code == null)
            this.code = "";
        return code;
    }

    public void setCode(@Nullable String code) {
        // Lowercasing means a code set as "FACE" is read back as "face".
        if(code != null)
            this.code = code.toLowerCase();
        else
            this.code = "";
    }

    public @NonNull String getCaptureType() {
        if(captureType == null)
            captureType = "";
        return captureType;
    }

    public void setCaptureType(@Nullable String captureType) {
        if(captureType != null)
            this.captureType = captureType.toLowerCase();
        else
            this.captureType = "";
    }

    public int getBioType() {
        return bioType;
    }

    public void setBioType(int bioType) {
        this.bioType = bioType;
    }

    public @NonNull LivenessCheckInfo[] getLivenessChecks() {
        if (livenessChecks == null) {
            this.livenessChecks = new LivenessCheckInfo[0];
        }
        return livenessChecks;
    }

    public void setLivenessChecks(@Nullable LivenessCheckInfo[] livenessChecks) {
        if (livenessChecks == null) {
            this.livenessChecks = new LivenessCheckInfo[0];
        } else {
            // The given array is stored as is, so later changes to it show through
            // getLivenessChecks.
            this.livenessChecks = livenessChecks;
        }
    }
}
