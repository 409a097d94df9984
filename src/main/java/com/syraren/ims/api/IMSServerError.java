package com.syraren.ims.api;

import com.google.gson.annotations.Expose;

/**
 * The JSON error body the server sends with a failing status: {"code", "id", "errors": [...]}.
 */
public class IMSServerError implements IMSJsonable
{
    /**
     * Each field stays null when the body lacks it.
     */
    @Expose public String code = null;
    @Expose public String id = null;
    @Expose public String[] errors = null;
}
