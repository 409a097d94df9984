package com.syraren.ims.api;

import com.google.gson.annotations.Expose;

/**
 * One entry of an algorithm's "livenessChecks" list, as the server sends it: {"code": "..."}.
 */
public class LivenessCheckInfo implements IMSJsonable
{
    @Expose
    private String code = null;

    /**
     * Null when the entry has no code.
     */
    public String getCode()
    {
        return code;
    }
}
