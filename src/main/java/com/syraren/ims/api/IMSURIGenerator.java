/*
 * Builds the request URIs for the IMS services from an IMSServer, an IMSPerson or message info.
 * Most routes start at server.getUri(), which forces https and ends in gmiserver unless a separate
 * user manager URL is set. OAuth routes start at the user manager URI instead, and person routes
 * start at the person's own URI. Fixed route words go through appendEncodedPath, while ids and
 * codes go through appendPath or appendQueryParameter so the builder escapes them. Many methods
 * read server.mTenant, so a tenant must be set first.
 */
package com.syraren.ims.api;

import android.net.Uri;

import java.util.List;

class IMSURIGenerator {

    public Uri userManagerBase(IMSServer server) {
        return server.getUserManagerUri();
    }

    public Uri oauthBase(IMSServer server) {
        return userManagerBase(server).buildUpon().appendEncodedPath("oauth").build();
    }

    public Uri oauthToken(IMSServer server) {
        return oauthBase(server).buildUpon().appendEncodedPath("token").build();
    }

    public Uri personBase(IMSServer server) {
        return server.getUri().buildUpon().appendEncodedPath("person").build();
    }

    public Uri registerDeviceWithUserId(IMSServer server) {
        return personBase(server).buildUpon().appendPath("register").build();
    }

    public Uri personById(IMSPerson person) {
        return person.getUri();
    }

    /**
     * The userId goes in the query string, as in .../gmiserver/app/{code}/person?userId=u1, and
     * the builder encodes it.
     */
    public Uri personByUserId(IMSServer server, String userId) {
        return server.getUri().buildUpon().appendEncodedPath("app")
                .appendPath(server.mTenant.mApplicationCode).appendPath("person")
                .appendQueryParameter("userId", userId).build();
    }

    public Uri appDevice(IMSServer server, IMSDevice device) {
        return server.getUri().buildUpon().appendEncodedPath("app")
                .appendPath(server.getTenant().getApplicationCode())
                .appendEncodedPath("device").appendPath(device.getDeviceId()).build();
    }

    /**
     * Starts from the person's URI and uses the application code from the person's own server
     * tenant, not from a passed-in server.
     */
    public Uri personAppDevice(IMSPerson person, IMSDevice device) {
        return person.getUri().buildUpon().appendEncodedPath("app")
                .appendPath(person.mServer.mTenant.mApplicationCode).appendEncodedPath("device")
                .appendPath(device.getDeviceId()).build();
    }

    public Uri personDevice(IMSPerson owner, String deviceId) {
        return owner.getUri().buildUpon().appendEncodedPath("device").appendPath(deviceId).build();
    }

    public Uri personAppDeviceList(IMSPerson person) {
        return person.getUri().buildUpon().appendEncodedPath("app")
                .appendPath(person.mServer.mTenant.mApplicationCode).appendEncodedPath("device")
                .build();
    }

    public Uri deviceOwnersQuery(IMSServer server, IMSDevice device) {
        return server.getUri().buildUpon().appendEncodedPath("app")
                .appendPath(server.mTenant.mApplicationCode)
                .appendPath("person").appendQueryParameter("deviceId",
                        device.getDeviceId()).build();
    }

    /**
     * A leading slash is dropped first. A relative template with one path segment is taken as a
     * template name, so "/t1" becomes tenant/{tenantId}/app/{appCode}/template/t1 under the server
     * URI, with each part escaped by Uri.encode. A relative template with more segments is
     * appended as given, and one with a scheme is returned unchanged.
     */
    public Uri template(IMSServer server, IMSMessageInfo data) {
        String url = data.getTemplate();
        if ( url.startsWith("/")) {
            url = url.substring(1);
        }
        Uri uri = Uri.parse(url);
        if (uri.isRelative()) {
            List<String> paths = uri.getPathSegments();
            if (paths.size() == 1) {
                uri = Uri.parse(String.format("tenant/%s/app/%s/template/%s",
                        Uri.encode(server.mTenant.mTenantId),
                        Uri.encode(server.mTenant.mApplicationCode),
                        Uri.encode(paths.get(0))));
            }
            uri = server.getUri().buildUpon().appendEncodedPath(uri.toString()).build();
        }
        return uri;
    }

    public Uri personMessage(IMSServer server, IMSMessageInfo data) {
        // Builds a person from the message's person id and this server only to reach
        // personMessage(person, messageId).
        IMSPerson person = new IMSPerson(data.getPersonId(), server);
        return personMessage(person, data.getMessageId());
    }

    public Uri personMessage(IMSPerson person, IMSMessageInfo data) {
        return personMessage(person, data.getMessageId());
    }

    public Uri personMessage(IMSPerson person, String messageId) {
        // The result is the person URI plus app/{appCode}/message/{messageId}.
        return personAppMessageList(person).buildUpon().appendPath(messageId).build();
    }

    public Uri personFirstMessage(IMSPerson person) {
        // Here "first" is a fixed word in the message list path, unlike the escaped id used in
        // personMessage.
        return personAppMessageList(person).buildUpon().appendEncodedPath("first").build();
    }

    public Uri personAppMessageList(IMSPerson person) {
        return personById(person).buildUpon().appendEncodedPath("app")
                .appendPath(person.mServer.mTenant.mApplicationCode).appendEncodedPath("message")
                .build();
    }

    /**
     * The tenant and app ids come from the caller, not from the server's tenant, giving
     * .../tenant/{tenantId}/app/{appId}/person/{personId}. The verify, enroll and alg routes
     * extend this base.
     */
    Uri biometricBase(IMSPerson person, String tenantId, String appId) {
        return person.getServer().getUri().buildUpon().appendEncodedPath("tenant").appendPath(tenantId).appendEncodedPath("app").
                appendPath(appId).appendEncodedPath("person").appendPath(person.getId()).build();
    }

    public Uri tenantAlgorithms(IMSPerson person, String tenantId, String appId) {
        return biometricBase(person, tenantId, appId).buildUpon().appendEncodedPath("alg").build();
    }

    public Uri tenantAlgorithm(IMSPerson person, String tenantId, String appId, String captureType) {
        return biometricBase(person, tenantId, appId).buildUpon().appendEncodedPath("type").appendPath(captureType).build();
    }

    public Uri verify(IMSPerson person, String tenantId, String appId) {
        return biometricBase(person, tenantId, appId).buildUpon().appendEncodedPath("verify").build();
    }

    public Uri enroll(IMSPerson person, String tenantId, String appId) {
        return biometricBase(person, tenantId, appId).buildUpon().appendEncodedPath("enroll").build();
    }

    /**
     * The tenant comes from the message while the app code comes from the server's tenant. The
     * path puts person before app: tenant/{t}/person/{p}/app/{a}/message/{m}/reject.
     */
    public Uri reject(IMSMessageInfo info, IMSServer server) {
        String tenantId = info.getTenantCode();
        String msgId = info.getMessageId();
        String app = server.getTenant().getApplicationCode();
        String personId = info.getPersonId();
        return server.getUri().buildUpon().appendEncodedPath("tenant").appendPath(tenantId)
                .appendEncodedPath("person").appendPath(personId).appendEncodedPath("app")
                .appendPath(app).appendEncodedPath("message").appendPath(msgId)
                .appendEncodedPath("reject").build();
    }

    /**
     * Uses the person's server tenant id and the raw id field, giving
     * .../tenant/{tenantId}/person/{id}.
     */
    public Uri tenantPersonById(IMSPerson person) {
        return person.mServer.getUri().buildUpon().appendEncodedPath("tenant")
                .appendPath(person.mServer.mTenant.mTenantId).appendEncodedPath("person")
                .appendPath(person.id).build();
    }

    public Uri appPersonEnrollMessages(IMSPerson person) {
        return person.mServer.getUri().buildUpon().appendEncodedPath("app")
                .appendPath(person.mServer.mTenant.mApplicationCode).appendEncodedPath("person")
                .appendPath(person.id).appendEncodedPath("enroll").build();
    }

    /**
     * Same segment layout as tenantAlgorithm, but the base is read from person.mServer.
     */
    public Uri tenantAppPersonCaptureType(IMSPerson person, String tenant, String app,
            String captureType) {
        return person.mServer.getUri().buildUpon().appendEncodedPath("tenant")
                .appendPath(tenant).appendEncodedPath("app").appendPath(app)
                .appendEncodedPath("person").appendPath(person.getId()).appendEncodedPath("type")
                .appendPath(captureType).build();
    }

    public Uri tenantAppPersonAlgs(IMSPerson person, String tenant, String app) {
        return person.mServer.getUri().buildUpon().appendEncodedPath("tenant")
                .appendPath(tenant).appendEncodedPath("app").appendPath(app)
                .appendEncodedPath("person").appendPath(person.getId()).appendEncodedPath("alg")
                .build();
    }
}
