package com.syraren.ims.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syraren.ims.APIVersionInfo;
import com.syraren.ims.IMSR;
import com.syraren.ims.api.IMSMessage.IMSParseException;
import com.syraren.ims.api.IMSMessage.UnsupportedCaptureTypeException;
import com.syraren.ims.api.IMSUtilities.Validation;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureTypes;
import com.syraren.ims.gcm.GCMUtil;
import com.syraren.ims.listeners.IMSFindPersonListener;
import com.syraren.ims.listeners.IMSGetMessagesListener;
import com.syraren.ims.listeners.IMSRegisterDeviceListener;
import com.syraren.ims.listeners.IMSResponseListener;
import com.syraren.ims.listeners.IMSUnregisterDeviceListener;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The IMS class is the entry point into the API.
 */
public class IMS {
    private static final String BUNDLE_DEVICE_KEY = "IMS:DEVICE";

    /**
     * Application context the API was started with.
     */
    static Context applicationContext = null;

    static IMSCommunicator communicator = null;
    /**
     * Default server with no url and the same value for tenant id and application code; startIMS
     * fills in the real values.
     */
    static IMSServer server = new IMSServer((String) null, new IMSTenant("ImageWare", "ImageWare"));
    /**
     * The device starts with no id and an empty push token; pollDeviceID replaces it with one
     * carrying the install id.
     */
    static IMSDevice device = new IMSDevice(null, "", "android", Build.VERSION.RELEASE, APIVersionInfo.getVersionName());

    public final static String IMS_VERSION = APIVersionInfo.getVersionName();
    public static String DEVICE_UUID = null;

    /**
     * Enumeration which specifies the modality of the information.
     */
    public enum ModalityType {
        /**
         * Each modality pairs a MIME type with a numeric biometric type that is passed along
         * unchanged.
         */
        face("image/png", CaptureTypes.BIOTYPE_FACE), voice("audio/wav", CaptureTypes.BIOTYPE_VOICE);

        private final String mMimeType;
        private final int mBioType;

        private ModalityType(String aMimeType, int aBioType) {
            mMimeType = aMimeType;
            mBioType = aBioType;
        }

        String getMimeType() {
            return mMimeType;
        }

        int getBioType() {
            return mBioType;
        }
    }

    static Context getApplicationContext() {
        return applicationContext;
    }

    static IMSCommunicator getCommunicator() {
        return communicator;
    }

    static void setCommunicator(IMSCommunicator communicator) {
        IMS.communicator = communicator;
    }

    /**
     * Starts the api with the specified server url, tenant id and application code.
     * 
     * @param context
     */
    public static void startIMS(Context context, String serverUrl, String tenantId, String applicationCode) {
        try {
            Validation.checkNull(1, context, "context cannot be null");
            Validation.checkNull(1, tenantId, "tenant id cannot be null");
            Validation.checkNull(1, applicationCode, "application code cannot be null");
            Validation.checkNull(1, serverUrl, "server url cannot be null");

            Validation.checkNull(1, serverUrl, "url cannot be null");
            Validation.checkTrue(1, !serverUrl.trim().isEmpty(), "url cannot be empty!");
            applicationContext = context.getApplicationContext();
            // Key pair generation starts before the communicator exists and runs in the
            // background, so it may still be running when this method returns.
            new GmiSignature().generateKeyPairInBackground(applicationContext);
            IMSR.initR(applicationContext.getApplicationInfo().packageName);
            // The device id is polled before the server fields are set, so the device is
            // re-created with the install id while keeping its existing push token, platform and
            // version values.
            pollDeviceID(context);
            try {
                // If the communicator cannot be built, it stays at its previous value, which is
                // null on a first start, and every later call that uses it fails.
                setCommunicator(new IMSCommunicatorBase(new IMSSerializerBase(), applicationContext));
            }
            catch (NoSuchAlgorithmException e) { // ignored, the communicator stays unset
            }
            // The server is created statically, so it is normally non-null here and is updated in
            // place; any IMSPerson that already holds this server object sees the new url, tenant
            // and application code.
            if (server != null) {
                server.mUri = serverUrl;
                server.mTenant.mApplicationCode = applicationCode;
                server.mTenant.mTenantId = tenantId;
            } else {
                server = new IMSServer(serverUrl, new IMSTenant(tenantId, applicationCode));
            }
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace(System.err);
        }
    }

    public static void setUserManagerUrl(String url) {
        // The server is created at class load, so this check only fails if it was later replaced
        // with null.
        if (IMS.server == null) {
            throw new IllegalStateException("IMS.setUserManagerUrl called before IMS.startIMS");
        }

        IMS.server.setUserManagerUrl(url);
    }

    /**
     * Process the OAuth client credentials for subsequent AuthZ requests. This is used to get a bearer token that is to be used with every valid request.
     * @param client_id
     * @param client_secret
     * @throws IOException
     */
    public static void acquireOAuthCredentials(String client_id, String client_secret) throws IOException, IMSServerException {
        // The server's credentials are replaced before the token request, so they stay changed
        // even if getToken throws.
        IMS.server.setCredentials(client_id, client_secret);
        communicator.getToken(server);
    }

    /**
     * The application code is the code that identifies us to the application. Use this method to set it as you see fit.
     * 
     * @param newApplicationCode
     */
    public static void setApplicationCode(String newApplicationCode) {
        IMS.server.mTenant.mApplicationCode = newApplicationCode;
    }

    /**
     * Information that identifies us to the application, as set by a prior call to {@link IMS#setApplicationCode(String)}
     */
    public static String getApplicationCode() {
        return IMS.server.mTenant.mApplicationCode;
    }

    /**
     * The device the app is running on, from the server's perspective.
     * 
     * @return
     */
    public static IMSDevice getThisDevice() {
        return IMS.device;
    }

    /**
     * Currently stores nothing in the specified bundle.
     * 
     * @param outBundle
     *            bundle for the state of the api. Can be null
     */
    public static void saveInstance(Bundle outBundle) {
        if (outBundle != null) {
            outBundle = new Bundle();

        }
    }

    /**
     * Gets the GMI 3.0 push token currently associated with this device.
     * @return the push token
     * @deprecated Use getFirebasePushToken
     */
    @Deprecated
    public static String getGCMAppId() {
        return IMS.device.getPushToken();
    }

    /**
     * Sets the push token for this device
     * @param newPushToken The new push token to use
     * @deprecated Use setFirebasePushToken
     */
    @Deprecated
    public static void setGCMAppId(String newPushToken) {
        IMS.device.pushToken = newPushToken;
    }

    /**
     * Gets the Firebase push token currently associated with this device.
     * @return the push token
     */
    public static String getFirebasePushToken() {
        return IMS.device.getPushToken();
    }

    /**
     * Sets the Firebase push token for this device.
     * 
     * @param newPushToken The new push token to use
     */
    public static void setFirebasePushToken(String newPushToken) {
        IMS.device.pushToken = newPushToken;
    }

    /**
     * Updates the Firebase push token for this device and notifies GMI
     * @param newPushToken The new push token to use
     */
    public static void setAndUpdateFirebasePushToken(String newPushToken) throws IOException, IMSServerException {
        setFirebasePushToken(newPushToken);
        // The token is stored locally first, so it stays updated even when the server call fails.
        getCommunicator().updateApplicationForDevice(getServer(), getThisDevice());
    }

    /**
     * Uses resources from the home context and the interface provided by the Settings class' getInstallId(Context) method, to poll a device_id for the app
     * 
     * @param context
     *            or application context of the app. This parameter can be null if a previous context has been used to start the api, if this is true then the
     *            previous one will be used
     */
    static void pollDeviceID(Context context) {
        // Taken from the java field if no context
        if (context == null) {
            if (applicationContext == null) {
                throw new IllegalArgumentException("ctx cannot be null");
            } else {
                context = applicationContext;
            }
        }
        // A new IMSDevice replaces the old one instead of mutating it, so a caller holding the
        // previous getThisDevice() result keeps the old device id.
        device = new IMSDevice(Settings.getInstallId(context), device.getPushToken(), device.getPlatform(), device.getPlatformVersion(), device.getClientVersion());
    }

    /**
     * Returns the str representation of the URL currently used by the api to connect to the server
     * 
     * @return
     */
    public static String getServerURL() {
        return IMS.server.mUri;
    }

    /**
     * Sets the server url to the specified string
     * 
     * @param newServerURLStr
     */
    public static void setServerURL(String newServerURLStr) {
        try {
            Validation.checkNull(1, newServerURLStr, "url cannot be null");
            // Whitespace-only urls are rejected and the old url is kept; the error is only
            // printed.
            Validation.checkTrue(1, !newServerURLStr.trim().isEmpty(), "url cannot be empty!");
            IMS.server.mUri = newServerURLStr;
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace(System.err);
        }
    }

    /**
     * Sets the server field of the api to the specified server. If any of the fields of aServer are null, the server is left unchanged.
     * 
     * @param aServer
     */
    public static void setServer(IMSServer aServer) {
        try {
            // Every field the communicator reads is checked before the swap, so a failed check
            // leaves the previous server in place.
            Validation.checkNull(1, aServer, "server cannot be null");
            Validation.checkNull(1, aServer.mUri, "server url cannot be null");
            Validation.checkNull(1, aServer.mTenant, "server cannot have a null tenant field");
            Validation.checkNull(1, aServer.mTenant.mApplicationCode, "tenant cannot have a null application code");
            Validation.checkNull(1, aServer.mTenant.mTenantId, "tenant cannot have a null tenant id");

            IMS.server = aServer;
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace(System.err);
        }
    }

    /**
     * Returns the server field of the api.
     * 
     * @return
     */
    public static IMSServer getServer() {
        return IMS.server;
    }

    /**
     * Allocates a valid IMSPerson object for the server. The person id is the name of the person stored on the server The server is the current server in this API.
     * Please note that while validity of the parameters is insured through default constructors, the validity of the person to the server will not be
     * guaranteed until an api function is called which uses it
     * 
     * @param aPersonId
     * @return A person with the specified name but null Person.userId. It is assumed that this person is from the server currently used by the api.
     */
    public static IMSPerson makePersonObject(String aPersonId) {
        return new IMSPerson(aPersonId, IMS.server);
    }

    /**
     * Allocates a valid IMSPerson object for the server. The person id is the name of the person stored on the server The server is the current server in this API.
     * 
     * @param aPersonId
     * @param aUserId
     * @return
     */
    public static IMSPerson makePersonObject(String aPersonId, String aUserId) {
        // The person is built with the current server and then gets the user id set afterwards.
        IMSPerson result = IMS.makePersonObject(aPersonId);
        result.userId = aUserId;

        return result;
    }

    /**
     * Registers with GCM using the specified id.
     * 
     * @param newRegistrationId
     * @param theHomeContext
     * @deprecated Use startFirebasePushMessaging
     */
    @Deprecated
    public static boolean startGCM(String newRegistrationId, Context theHomeContext) {
        return startGCM(newRegistrationId, theHomeContext, true);
    }

    public static void updateGmiFirebaseToken() {
        // Get token using FirebaseInstanceId SDK
        FirebaseInstanceId.getInstance().getInstanceId()
            .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    if (!task.isSuccessful()) {
                        // On failure the token is left unchanged; getException() is assumed
                        // non-null for an unsuccessful task.
                        System.out.println("getInstanceId failed " + task.getException().getMessage());
                    } else {
                        // Send the new token to the GMI server in the background
                        final String token = task.getResult() == null ? null : task.getResult().getToken();
                        // The server update runs on its own thread because network calls are not
                        // allowed on the main thread where this callback runs.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    setAndUpdateFirebasePushToken(token);
                                } catch (IOException | IMSServerException ex) {
                                    System.out.println(".updateGmiFirebaseToken(): exception updating push token with GMI server: " + ex.getMessage());
                                }

                            }
                        }).start();
                    }
                }
            });
    }

    /**
     * Start push notifications / firebase, which are intrinsic to GMI operation
     * @param senderId
     * @param ctx
     * @return
     * @deprecated
     */
    @Deprecated
    public static boolean startFirebasePushMessaging(String senderId, Context ctx) {
        if (ctx == null) {
            // Taken from the java field
            ctx = getApplicationContext();
            if (ctx == null) {
                Log.e("IMS", "startFirebasePushMessaging passed a null context and the home context has not been set");
                return false;
            }
        }

        GCMUtil gcmUtil = GCMUtil.getInstance(ctx);
        String newPushToken;
        try {
            newPushToken = gcmUtil.register(ctx, true, new String[]{senderId});
            setFirebasePushToken(newPushToken);
            return true;
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return false;
    }

    /**
     * Sets the GCM registration id and allows clients to enable and disable it.
     * 
     * @param newRegistrationId
     * @param theHomeContext
     *            
     * @param useGCM
     *            - given client application's will to use GCM.
     * @return if application Id caught and stored successfully.
     * @deprecated Use startFirebasePushMessaging
     */
    @Deprecated
    @SuppressWarnings("deprecation")
    public static boolean startGCM(String newRegistrationId, Context theHomeContext, boolean useGCM) {
        boolean result = false;
        if (theHomeContext == null) {
            // Taken from the java field
            theHomeContext = getApplicationContext();
            if (theHomeContext == null) {
                Log.e("IMS", "startGCM passed a null context and the home context has not been set");
                return false;
            }
        }
        GCMUtil gcmUtil = GCMUtil.getInstance(theHomeContext);
        String newPushToken;
        try {
            newPushToken = gcmUtil.register(theHomeContext, useGCM, new String[]{newRegistrationId});
            // When useGCM is true even a null token is stored and reported as success; a null
            // token with useGCM false leaves the old token and returns false.
            if (newPushToken != null || useGCM) {
                setGCMAppId(newPushToken);
                result = true;
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Requests that the client UI display a message to the user from the specified activity.
     * 
     * @param imsMessage
     * @param msgContext
     * @param requestCode
     * @throws UnsupportedCaptureTypeException
     */
    public static void renderMessage(IMSMessage imsMessage, Activity msgContext, int requestCode) throws UnsupportedCaptureTypeException {
        try {
            Validation.checkNull(1, imsMessage, "IMSMessage parameter cannot be null!");
            Validation.checkNull(1, msgContext, "Activity parameter cannot be null!");
            imsMessage.render(msgContext, requestCode);
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace(System.err);
        }
    }

    /**
     * Displays a native Message capture Activity (Message) with a context.
     * 
     * @param msg
     * @param context
     * @throws UnsupportedCaptureTypeException
     */
    public static void renderMessage(IMSMessage msg, Context context, IMSResponseListener responseListener) throws UnsupportedCaptureTypeException {
        try {
            Validation.checkNull(1, msg, "IMSMessage parameter cannot be null!");
            Validation.checkNull(1, context, "homeContext parameter cannot be null!");
            msg.render(context, responseListener);
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace(System.err);
        }
    }

    /**
     * @see IMS#markMessageAsRead(IMSMessageInfo)
     */
    public static void markMessageAsRead(IMSMessage aMessage) throws IOException, IMSServerException {
        markMessageAsRead(aMessage.mInfo);
    }

    /**
     * Marks a previously pulled message as having been rejected
     * 
     * @param info
     *            the info of the message which was rejected
     */
    public static void markMessageAsRejected(IMSMessageInfo info, String rejectionMessage) throws IMSServerException, IOException {
        // A null info is still passed on to postReject; only messages whose id is exactly "DIRECT"
        // are skipped, because direct messages are never stored on the server.
        if ((info == null) || (!IMSMessage.DIRECT_MESSAGE_ID.equals(info.getMessageId()))) {
            getCommunicator().postReject(info, getServer(), rejectionMessage);
        }
    }

    /**
     * Marks a previously pulled IMSMessageInfo object as having been read.
     * 
     * @param info
     *            the info of the message which was read
     */
    public static void markMessageAsRead(IMSMessageInfo info) throws IOException, IMSServerException {
        // Direct messages carry the id "DIRECT" (see pullDirectMessage), so there is nothing on
        // the server to mark; info must not be null here.
        if (!IMSMessage.DIRECT_MESSAGE_ID.equals(info.messageId)) {
            communicator.markMessageAsRead(server, info);
        }
    }

    /**
     * Retrieves the devices registeted to the person from the server
     * 
     * @param person
     *            the person to verify the device against.
     * @return the list of devices as returned by the server
     * @throws IOException
     *             network error
     * @throws IMSServerException
     *             server failed to perform the action, or the person does not have a valid id / server parameter. Error details are contained inside the
     *             exception
     */
    public static IMSDevice[] getDevicesRegisteredWithPerson(IMSPerson person) throws IOException, IMSServerException {
        return communicator.getDevicesOwnedByPerson(person);
    }

    /**
     * Gets the registered version of this api's device
     * 
     * @param person
     *            the person who is checked for registration
     * @param deviceId
     *            the id of the device to retrieve. If null or empty, then the current device id is fetched
     * @return the device specified by deviceId retrieved from the server
     * @throws IOException
     *             network error
     * @throws IMSServerException
     *             server failed to perform the action, or the person does not have a valid id / server parameter. Error details are contained inside the
     *             exception
     */
    public static IMSDevice getDeviceRegisteredWithPerson(IMSPerson person, String deviceId) throws IOException, IMSServerException {
        // A null, empty or whitespace-only id falls back to this device's id, so passing "  " asks
        // the server for the current device.
        if ((deviceId == null) || deviceId.trim().isEmpty()) {
            deviceId = getThisDevice().deviceId;
        }

        return communicator.getDevice(person, deviceId);
    }

    public static Thread registerDeviceWithUserId(final String aPersonId, final IMSRegisterDeviceListener aListener) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    // Registration runs synchronously on this new thread; the device id reported
                    // to the listener is read after registration finishes.
                    int regCode = IMS.registerDeviceWithUserId(aPersonId);

                    if (aListener != null) {
                        aListener.onDeviceRegistered(regCode, aPersonId, IMS.getThisDevice().getDeviceId());
                    }
                }
                catch (Exception e) {
                    if (aListener != null) {
                        aListener.onDeviceRegistrationError(new IMSException(e));
                    }
                }
            }
        });

        t.start();
        return t;
    }

    /**
     * Sends this device's current information, including its push token, to the GMI server.
     * 
     * @throws IOException
     *             network error
     * @throws IMSServerException
     *             server failed to perform the action. Error details are contained inside the exception
     */
    public static void updateApplicationForDevice() throws IOException, IMSServerException {
        getCommunicator().updateApplicationForDevice(getServer(), getThisDevice());
    }

    /**
     * Registers this device with the user on the GMI server.
     * 
     * @param aPersonId
     *            String identifying the user
     * @return the code returned by the server for the registration
     * @throws IOException
     * @throws IMSServerException
     */
    public static int registerDeviceWithUserId(String aPersonId) throws IOException, IMSServerException {
        return getCommunicator().registerDeviceWithUserId(aPersonId, getServer(), getThisDevice());
    }

    public static Thread unregisterApplicationForDevice(final String aPersonId,
            final IMSUnregisterDeviceListener aListener) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    // The person uses the server value current when the thread runs, not when this
                    // method was called.
                    IMSPerson person = new IMSPerson(aPersonId, IMS.server);

                    IMS.communicator.unregisterApplicationForDevice(person, IMS.device);

                    if (aListener != null) {
                        aListener.onDeviceUnregistered(aPersonId, IMS.device.getDeviceId());
                    }
                }
                catch (Exception e) {
                    if (aListener != null) {
                        aListener.onDeviceUnregistrationError(new IMSException(e));
                    }
                }
            }
        });

        t.start();
        return t;
    }

    public static Thread getDeviceOwners(final IMSFindPersonListener aListener) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                IMSPerson[] persons = null;
                IMSException error = null;

                try {
                    persons = IMS.communicator.getDeviceOwners(IMS.getThisDevice(), IMS.getServer());
                }
                catch (Exception e) {
                    error = new IMSException(e);
                }
                // The listener is always called once, with either persons or an error non-null.
                if (aListener != null) {
                    aListener.onGetDeviceOwners(persons, error);
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * Unregisters this device from a person on the server
     * 
     * @param person
     *            the person to remove this device from
     * @throws IMSServerException
     */
    public static void unregisterApplicationForDevice(IMSPerson person) throws IOException, IMSServerException {
        communicator.unregisterApplicationForDevice(person, getThisDevice());
    }

    /**
     * Checks GMI 3.0 to see if this device is still registered, and if the push notificaiton token/hash has changed since last registration, updates. Call on
     * restart.
     * 
     * @param person
     *            the person to check if this device is registered with
     * @return true if this device is currently registered with the person, false if it is not or the check failed
     */
    public static boolean checkAndUpdateDeviceRegistration(IMSPerson person) {
        boolean result;
        IMSDevice currentDevice = getThisDevice();
        try {
            IMSDevice deviceOnServer = getDeviceRegisteredWithPerson(person, currentDevice.getDeviceId());
            result = (deviceOnServer != null);
            // If this device is already registered, and the push notification token has changed, update GMI 3.0
            if (result && !deviceOnServer.pushToken.equals(currentDevice.pushToken)) {
                System.out.println("Push token has changed, updating on GMI server...");
                communicator.updateApplicationForDevice(getServer(), getThisDevice());
            }
        }
        catch (IOException | IMSServerException ex) {
            System.out.println("IMS.checkAndUpdateDeviceRegistration(): device is not registered to this person");
            result = false;
        }
        return result;
    }

    /**
     * Enrolls the biometric data specified by the probe in the server against the person specified.
     * 
     * @param person
     *            the person to enroll the biometric data in
     * @param probe
     *            the biometric data to enroll
     * @throws IOException
     *             general network error
     * @throws IMSServerException
     *             server failed to perform the action
     */
    public static IMSBiometricResponse enrollPerson(IMSPerson person, IMSBiometricProbe probe) throws IOException, IMSServerException {
        // Only probes whose tenant id equals the default tenant id string set at class load get
        // their ids filled from the person; other probes are sent as given.
        if ((probe != null) && "ImageWare".equals(probe.getTenantId())) {
            probe.setIds(person, null);
        }

        return communicator.enrollPerson(person, probe);
    }

    /**
     * 
     * Verifies the biometric data specified by the probe against the person specified.
     * 
     * @param person
     *            the person to verify the biometric data against
     * @param probe
     *            the biometric data to verify
     * @return
     * @throws java.io.IOException
     *             general network error
     * @throws IMSServerException
     *             server failed to perform the action
     */
    public static IMSBiometricResponse verifyPerson(IMSPerson person, IMSBiometricProbe probe) throws IOException, IMSServerException {
        // Same rule as enrollPerson: the person's ids are copied into the probe only for the
        // default tenant id.
        if ((probe != null) && "ImageWare".equals(probe.getTenantId())) {
            probe.setIds(person, null);
        }
        return communicator.verifyPerson(person, probe);
    }

    /**
     * Gets the id of the tenant which this api's server tenant is mapped to
     * 
     * @return the tenant's string identifier
     */
    public static String getTenantId() {
        return IMS.server.getTenant().getTenantId();
    }

    /**
     * Sets the tenant which this api's server tenant is mapped to to the specified value
     * 
     * @param newTenantId
     *            the string identifier of the new tenant
     */
    public static void setTenantId(String newTenantId) {
        // The new tenant id is written into the shared tenant object, so every person created from
        // this server sees it.
        System.out.println(".setTenantID(" + newTenantId + ")");
        IMS.server.mTenant.mTenantId = newTenantId;
    }

    /**
     * Begins the asynchronous operation of getting the list of message ids for the person from the server.
     * 
     * @param aPersonId
     *            the name of the person to retrieve messages for
     * @param aListener
     * @return
     */
    public static Thread getMessagesForPerson(final String aPersonId, final IMSGetMessagesListener aListener) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    IMSPerson person = new IMSPerson(aPersonId, IMS.server);
                    IMSMessageInfo[] msgs = IMS.communicator.getMessagesForPerson(person);
                    ArrayList<String> msgIds = new ArrayList<String>();

                    if (msgs != null) {
                        for (IMSMessageInfo msg : msgs) {
                            msgIds.add(msg.getMessageId());
                        }
                    }

                    if (aListener != null) {
                        aListener.onMessagesReceived(msgIds, aPersonId);
                    }
                }
                catch (Exception e) {
                    // The failure callback gets an empty string instead of the person id.
                    if (aListener != null) {
                        aListener.onMessageReceivedFailed("", new IMSException(e));
                    }
                }
            }
        });

        t.start();
        return t;
    }

    /**
     * Looks up asynchronously the person with the specified user id on the current server.
     * 
     * @param aUserId
     * @param aListener
     * @return
     */
    public static Thread getPersonWithUserId(final String aUserId, final IMSFindPersonListener aListener) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    IMSPerson foundPerson = IMS.communicator.getPersonByUserId(aUserId, IMS.server);

                    if (foundPerson != null) {
                        if (aListener != null) {
                            aListener.onPersonFoundWithUserId(foundPerson.getId(), aUserId);
                        }
                    }
                    else {
                        // A null lookup result is turned into an exception so the listener's error
                        // callback is called instead of the success callback.
                        throw new Exception(String.format("No person found with the user id '%s'", aUserId));
                    }
                }
                catch (Exception e) {
                    if (aListener != null) {
                        aListener.onFindPersonWithUserIdError(aUserId, new IMSException(e));
                    }
                }
            }
        });

        t.start();
        return t;
    }

    public static IMSPerson getPersonTenantData(String aPersonId, IMSServer aServer) throws IMSServerException, IOException {
        IMSPerson result = null;

        try {
            System.out.println("IMS.getPersonTenantData() calling getPersonTenantData...");
            result = getCommunicator().getPersonTenantData(aPersonId, aServer);
            System.out.println("IMS.getPersonTenantData() calling retrieveAlgorithms...");
            IMSJavascriptInterface.retrieveAlgorithms(result, IMSJavascriptInterface.getTenantId(result, null), IMSJavascriptInterface.getAppId(result, null));
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace(System.err);
            result = null;
        }

        return result;
    }

    /**
     * Retrieves a message from direct message delivery. The metadata is placed into the template's fields
     * @param personId the person id of the person to pull the message for
     * @param templateId the id of the template to retrieve
     * @param metadata the metadata to place in the template's field when retrieved
     * @param listener a listener to receive the results of the call
     * @return the work thread performing the download and parse
     */
    public static Thread pullDirectMessage(final String personId, final String templateId, final JSONObject metadata, final IMSGetMessagesListener listener) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Level 0 is passed here instead of 1 as used elsewhere; the failure is caught
                    // below and reported to the listener with the template id.
                    Validation.checkNull(0, personId, "personId argument cannot be null");

                    Validation.checkTrue(0, !personId.isEmpty(), "personId argument cannot be an empty string");
                    Validation.checkNull(0, templateId, "templateId argument cannot be null");
                    Validation.checkTrue(0, !templateId.isEmpty(), "templateId argument cannot be an empty string");

                    // Null metadata becomes an empty JSON object, so the message info always holds
                    // a parsed element.
                    String metastr = (metadata != null) ? metadata.toString() : "{}";
                    JsonElement metaelem = new JsonParser().parse(metastr);
                    // The message id "DIRECT" marks this message so that markMessageAsRead and
                    // markMessageAsRejected skip the server call for it.
                    IMSMessageInfo info = new IMSMessageInfo(templateId, metaelem, IMSMessage.DIRECT_MESSAGE_ID, personId);
                    JsonObject template = communicator.getTemplateContents(server, info);
                    IMSMessage msg = IMSMessage.constructMessage(info, new IMSPerson(personId, server), template);

                    if(listener != null) {
                        listener.onMessagePulled(msg);
                    }
                }
                catch(Exception e) {
                    // Any exception, including failed checks and parse errors, reaches the
                    // listener; with a null listener the failure is dropped silently.
                    if(listener != null) {
                        listener.onMessagePullFailed(templateId, new IMSException(e));
                    }
                }
            }
        });

        t.start();
        return t;
    }

    /**
     * Gets an array of basic info about the messages for the person
     * 
     * @param aPerson
     *            the person to get the messages for
     * @return the set of message handles to use to get info about each message
     * @throws IOException
     *             network error
     * @throws IMSServerException
     *             server failed to perform the action, or the person does not have a valid id / server parameter. Error details are contained inside the
     *             exception
     */
    public static IMSMessageInfo[] getMessagesForPerson(IMSPerson aPerson) throws IOException, IMSServerException {
        IMSMessageInfo[] result = communicator.getMessagesForPerson(aPerson);
        return result;
    }

    /**
     * Queries the server For a list of pending enrollments, and builds a set of message objects from the data
     * 
     * @param person
     *            the person to get the notification messages for
     * @return the set of notification message objects, or null, the pending enrollments could not be retrieved
     * @throws IOException
     *             general network error
     * @throws IMSServerException
     *             the server object is corrupt or a general server error occurred
     * @throws IMSMessage.IMSParseException
     *             unable to parse the given message object template
     */
    public static IMSMessage[] getPendingEnrollments(IMSPerson person) throws IOException, IMSServerException, IMSParseException {
        IMSMessage[] result;
        JsonObject jobj;
        // The returned tenant id is discarded; the call only throws if the server or its tenant is
        // null.
        getTenantId();
        IMSMessageInfo[] infos = null;
        try {
            infos = communicator.getPendingEnrollments(person);
        }
        catch (IllegalArgumentException iae) {
            // An IllegalArgumentException from the communicator yields null, while no pending
            // enrollments yield an empty array, so callers must handle both.
            iae.printStackTrace();
            return null;
        }

        // Convert any pending notifications to a set of IMS capture messages
        if ((infos == null) || (infos.length == 0)) {
            result = new IMSMessage[0];
        }
        else {
            ArrayList<IMSMessage> messages = new ArrayList<IMSMessage>(infos.length);

            for (IMSMessageInfo info : infos) {
                // Null infos and infos whose template could not be fetched are skipped, so the
                // result can be shorter than the server's list.
                if (info != null) {
                    jobj = communicator.getTemplateContents(person.mServer, info);

                    if (jobj != null) {
                        messages.add(IMSMessage.constructMessage(info, person, jobj));
                    }
                }
            }

            result = messages.toArray(new IMSMessage[messages.size()]);
        }

        return result;
    }

    /**
     * Gets the first notification message for the person
     * 
     * @param aPerson
     *            the person to get the message for
     * @return the first notification message for this device and person.
     * @throws IOException
     *             network error
     * @throws IMSServerException
     *             server failed to perform the action, or the person does not have a valid id / server parameter. Error details are contained inside the
     *             exception
     */
    public static IMSMessageInfo getFirstMessageForPerson(IMSPerson aPerson) throws IOException, IMSServerException {
        return communicator.getFirstMessageForPerson(aPerson);
    }

    /**
     * Returns the owners of the device
     * 
     * @param device
     *            the device to get the owners of. If null, this device is used
     * @return the owners of the device
     * @throws IOException
     *             general network error
     * @throws IMSServerException
     *             server failed to perform the action
     */
    public static IMSPerson[] getDeviceOwners(IMSDevice device) throws IOException, IMSServerException {
        // A null device means this device, using the field value at the time of the call.
        if (device == null) {
            device = IMS.device;
        }
        return communicator.getDeviceOwners(device, IMS.server);
    }

    /**
     * Returns the person the target userKey describes on the specified server.
     * 
     * @param userId
     *            the id of the user to retrieve
     * @param serverInfo
     *            the server which the person is currently a member of.
     * @return IMSPerson(s).
     * @throws IOException
     *             general network error
     * @throws IMSServerException
     *             server failed to perform the action
     */
    public static IMSPerson getPersonWithUserId(String userId, IMSServer serverInfo) throws IOException, IMSServerException {
        return communicator.getPersonByUserId(userId, serverInfo);
    }

    /**
     * Retrieves the template contents of the message from the current server
     * 
     * @param info
     *            the info of the message
     * @return the template contents
     * @throws IOException
     *             general network error
     * @throws IMSServerException
     *             server failed to perform the action
     */
    public static JsonObject pullMessageTemplate(IMSMessageInfo info) throws IOException, IMSServerException {
        return communicator.getTemplateContents(IMS.server, info);
    }

    /**
     * Builds a message from the template data
     * 
     * @param info
     *            the originator of the template data
     * @param templateJSON
     *            the source of the template data
     * @param person
     *            the person which is to appear inside the message.
     * @return a valid message object or null if the json or info is null
     * @throws IMSMessage.IMSParseException
     *             the template is corrupt
     * @throws IOException
     *             error parsing jsonObj data
     */
    public static IMSMessage getMessageFromTemplate(IMSMessageInfo info, JsonObject templateJSON, IMSPerson person) throws IMSParseException, IOException {
        IMSMessage result = null;
        // A null info or template gives null rather than an exception.
        if ((info != null) && (templateJSON != null)) {
            result = IMSMessage.constructMessage(info, person, templateJSON);
        }
        return result;
    }

    /**
     * Gets the info neccessary to pull a message from its id
     * 
     * @param messageId
     *            the id of the message
     * @return the meta information of the message
     * @throws IOException
     *             server can not be contacted
     * @throws IMSServerException
     *             server can not interpret request or is corrupt
     */
    public static IMSMessageInfo getInfoFromId(String messageId, String personId) throws IOException, IMSServerException {
        return communicator.getMessageInfo(new IMSPerson(personId, server), messageId);
    }

    /**
     * Gets a message by retrieving it from the server using its unique id.
     * 
     * @param messageId
     *            the id of the message to pull
     * @return the message or null if it could not be retrieved
     * @throws IOException
     *             general network error
     * @throws IMSParseException
     *             server returned corrupted / unuseable message parameters
     * @throws IMSServerException
     *             server failed to perform the action
     */
    public static IMSMessage getMessageFromId(String messageId, String personId) throws IMSParseException, IOException, IMSServerException {
        IMSMessage result = null;

        IMSMessageInfo info = getInfoFromId(messageId, personId);
        if (info != null) {
            result = pullMessage(info);
        }
        return result;
    }

    /**
     * Pulls a message asynchronously given an info
     * 
     * @param info
     *            the info containing the message id and other data necessary to pull the message infomation from the server
     * @param listener
     *            the listener which returns the output of the operation
     * @return the thread working on the task
     */
    public static Thread pullMessage(final IMSMessageInfo info, final IMSGetMessagesListener listener) {
        Thread t = new Thread(new Runnable() {

            public void run() {
                try {
                    IMSMessage msg = IMS.pullMessage(info);

                    if (listener != null) {
                        listener.onMessagePulled(msg);
                    }
                }
                catch (Exception e) {
                    if (listener != null) {
                        // The template field of the info is reported as the failed id; a null info
                        // fails earlier with a NullPointerException reported here too.
                        listener.onMessagePullFailed(info.template, new IMSException(e));
                    }
                }
            }
        });
        t.start();

        return t;
    }

    /**
     * Pulls the template of the message from the server and builds the message for the person
     * 
     * @param messageInfo
     *            the information about the message
     * @param person
     *            the person which is to appear inside the message
     * @return the message, or null if the info or template is null
     */
    public static IMSMessage pullMessage(IMSMessageInfo messageInfo, IMSPerson person) throws IOException, IMSServerException, IMSParseException {
        // Pull the template information from the server based on the messageInfo, and uses the result to build a new captureMessage
        JsonObject templateJSON = IMS.pullMessageTemplate(messageInfo);
        return getMessageFromTemplate(messageInfo, templateJSON, person);
    }

    /**
     * Fetches the person of the message from the server, then pulls and constructs the message for that person
     * 
     * @param messageInfo
     *            the data about the message which the server needs to get the message content, at the same time, the data used to create the IMSMessage object
     * @return a new message for the server with this info, or null if the message could not be constructed completely
     * @throws IOException
     *             error retrieving json from server
     * @throws IMSServerException
     *             server can not interpret request or is corrupt
     * @throws IMSMessage.IMSParseException
     *             json data or message is corrupt
     */
    @Deprecated
    public static IMSMessage pullMessage(IMSMessageInfo messageInfo) throws IOException, IMSParseException, IMSServerException {
        // The person is built on the current server with only the id from the info, then filled by
        // getPerson before the message is built.
        IMSPerson person = new IMSPerson(messageInfo.getPersonId(), server);
        communicator.getPerson(person);
        return IMS.pullMessage(messageInfo, person);
    }

    /**
     * Pulls a message from the server directly.
     * 
     * @param person
     *            the person to pull the message for
     * @param templateId
     *            the system unique id of the template to pull
     * @param metadata
     *            the metadata to place into the message
     * @return the new message
     */
    public static IMSMessage pullDirectMessage(IMSPerson person, String templateId, JsonObject metadata) throws IOException,
        IMSServerException,
        IMSParseException
    {
        IMSMessage result = null;
        try {
            // The checks run in this order so each later check can dereference what the earlier
            // one proved non-null.
            Validation.checkNull(1, person, "person argument cannot be null");
            Validation.checkNull(1, person.getId(), "The person argument must have a non-null id");
            Validation.checkTrue(1, !person.getId().isEmpty(), "The person argument cannot have an empty string as an id");
            Validation.checkNull(1, person.getServer(), "person argument cannot have a null server field");
            Validation.checkNull(1, person.getServer().getTenant(), "person argument's server cannot have a null tenant field");
            Validation.checkNull(1, templateId, "template argument cannot be null");

            // Unlike the threaded pullDirectMessage, this info gets no "DIRECT" id, and its tenant
            // and application code come from the person's server rather than the global one.
            IMSMessageInfo info = new IMSMessageInfo(templateId);
            info.metadata = metadata;
            info.applicationCode = person.mServer.mTenant.mApplicationCode;
            info.personId = person.getId();
            info.setTenantCode(person.mServer.mTenant.mTenantId);
            JsonObject template = communicator.getTemplateContents(person.getServer(), info);

            result = IMSMessage.constructMessage(info, person, template);
        }
        catch (IllegalArgumentException iae) {
            iae.printStackTrace(System.err);
        }

        return result;
    }

    /**
     * @return true if this services platform hardware and software permits palm red rocks
     */
    public static boolean isPalmRedRocks() {
        return CaptureAlgorithm.isPalmRedRocks();
    }
}
