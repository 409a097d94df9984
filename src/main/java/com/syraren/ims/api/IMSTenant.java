package com.syraren.ims.api;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class IMSTenant implements IMSJsonable {

    /**
     * The ID of the tenant
     */
    @Expose
    public String mTenantId;
    /**
     * The API secret for the tenant.
     */
    @Expose
    public String mTenantApiSecret = null;

    @Expose
    public String mApplicationCode;

    public IMSTenant(String tenantId, String applicationCode) {
        this.mTenantId = tenantId;
        this.mApplicationCode = applicationCode;
    }

    /**
     * Get the tenant ID.
     *
     * @return Tenant ID
     */
    public String getTenantId() {
        return mTenantId;
    }

    /**
     * Get the API Secret
     *
     * @return The API Secret
     */
    public String getApiSecret() {
        return mTenantApiSecret;
    }

    /**
     * Return the application code used by the application.
     *
     * @return The application code
     */
    public String getApplicationCode() {
        return mApplicationCode;
    }

    public static String toJson(IMSTenant instance) {
        return new Gson().toJson(instance);
    }

    public static IMSTenant fromJson(String json) {
        return new Gson().fromJson(json, IMSTenant.class);
    }

    @Override
    public int hashCode() {
        // Hash is derived from the Gson JSON, so the API secret and application code count as well
        // as the ID.
        return toJson(this).hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof IMSTenant)) {
            return false;
        }

        // Equality compares the JSON strings, as hashCode hashes them.
        return toJson(this).equals(toJson((IMSTenant) other));
    }
}
