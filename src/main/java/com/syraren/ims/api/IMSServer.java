package com.syraren.ims.api;

import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

import java.util.List;

/**
 * Represents an IMS server instance for the services to communicate to.
 */
public class IMSServer implements IMSJsonable {

    @Expose
    public String mUri = null;

    @Expose
    public IMSTenant mTenant = null;

    // credentials are kept as a base64 encoded "clientId:clientSecret" string
    @Expose
    String mBase64Credentials = null;

    @Expose
    IMSOAuthCredentials mOauthCredentials = null;

    @Expose
    String mUserManagerUrl = null;

    /**
     * Create a new IMS server instance.
     *
     * @param imsServerUri The URI of the server
     */
    public IMSServer(Uri imsServerUri) {
        // Stores the string form, so getUri() re-parses it on every call and forces the scheme to
        // https.
        mUri = imsServerUri.toString();
    }

    public IMSServer(String imsServerUri) {
        mUri = imsServerUri;
    }

    /**
     * Used to set credentials used by the server to authorize requests.
     *
     * @param clientId     The client id
     * @param clientSecret The client secret
     */
    public void setCredentials(String clientId, String clientSecret) {
        // Uses the platform default charset; NO_WRAP keeps the value on one line, as a header
        // value must be.
        mBase64Credentials = Base64.encodeToString((clientId + ":" + clientSecret).getBytes(),
                Base64.NO_WRAP);
    }

    public Uri getUserManagerUri() {

        if (!hasSeparateUserManager()) {
            Uri serverUri = getUri();
            List<String> paths = serverUri.getPathSegments();
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(serverUri.getScheme()).encodedAuthority(
                    serverUri.getEncodedAuthority());
            // Stops one short of the end so that the trailing "gmiserver" segment is dropped.
            for (int i = 0; i < paths.size() - 1; i++) {
                builder.appendPath(paths.get(i));
            }

            builder.appendEncodedPath("usermanager");

            serverUri = builder.build();
            return serverUri;
        } else {
            // An explicit user manager URL is used as given, with only its scheme replaced by
            // https.
            return Uri.parse(mUserManagerUrl).buildUpon().scheme("https").build();
        }

    }

    /**
     * Constructor that takes a {@link IMSTenant}.
     *
     * @param imsServerUri The URI of the Server
     * @param tenant       The {@link IMSTenant} for the IMS Server
     */
    public IMSServer(Uri imsServerUri, IMSTenant tenant) {
        this(imsServerUri.toString(), tenant);
    }

    public IMSServer(String imsServerUri, IMSTenant tenant) {
        this(imsServerUri);
        mTenant = tenant;
    }

    private boolean hasSeparateUserManager() {
        return mUserManagerUrl != null && !mUserManagerUrl.isEmpty();
    }

    public void setUserManagerUrl(String url) {
        mUserManagerUrl = url;
    }

    /**
     * Get the {@link Uri} for the IMS Server.
     *
     * @return The Uri for the IMS Server
     */
    public Uri getUri() {
        // In this mode, "gmiserver" is appended unless it is already the last segment, so calling
        // this twice never doubles it.
        if (!hasSeparateUserManager()) {
            Uri parsed = Uri.parse(mUri);
            Uri target = null;
            if ( "gmiserver".equals(parsed.getLastPathSegment())) {
                target = parsed.buildUpon().scheme("https").build();
            } else {
                target = parsed.buildUpon().scheme("https").appendEncodedPath("gmiserver")
                        .build();
            }
            return target;
        } else {
            // Once a user manager URL is set, mUri is taken as the full service root and no
            // "gmiserver" is appended.
            return Uri.parse(mUri).buildUpon().scheme("https").build();
        }
    }

    /**
     * Get the tenant information associated with this IMS server
     *
     * @return The tenant info or null.
     */
    public IMSTenant getTenant() {
        return mTenant;
    }

    public void setTenant(IMSTenant tenant) {
        this.mTenant = tenant;
    }

    public static String toJson(IMSServer instance) {
        return new Gson().toJson(instance);
    }

    public static IMSServer fromJson(String json) {
        return new Gson().fromJson(json, IMSServer.class);
    }

    @Override
    public int hashCode() {
        // Hash is taken over the Gson JSON form, so every serialized field counts, and a change to
        // any of them changes the hash.
        return toJson(this).hashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null || !(other instanceof IMSServer)) {
            return false;
        }

        // Equality compares the JSON strings, as hashCode hashes them.
        return toJson(this).equals(toJson((IMSServer) other));
    }
}
