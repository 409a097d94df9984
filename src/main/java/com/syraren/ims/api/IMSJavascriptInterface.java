/*
 * Connects a WebView page to biometric capture and to the server for one message. The page calls
 * enroll or verify, which return a random token at once and run capture and the server call on a
 * new thread. That thread blocks on a semaphore until the capture listener reports, turns the
 * outcome into a JSON result, and posts it back to the page through GMI._eventCompleted on the UI
 * thread. Capture arguments are checked against a list of supported capture types that the
 * constructor builds from the translator and the device's available types. Default liveness checks
 * are fetched from the server and cached per capture type.
 */
package com.syraren.ims.api;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;
import com.syraren.ims.IWSException;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureRequest;
import com.syraren.ims.capture.CaptureRequestListener;
import com.syraren.ims.capture.CaptureTypes;
import com.syraren.ims.capture.SampleResponse;
import com.syraren.ims.capture.preview.CapturePreviewFactory;
import com.syraren.ims.response.IMSResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;

class IMSJavascriptInterface {

	private final IMSHtmlActivity mActivity;
	private CaptureTypeTranslator mCaptureTypeTranslator;

	public IMSJavascriptInterface(IMSHtmlActivity imsHtmlActivity) 
	{
	    mActivity = imsHtmlActivity;
	    // Capture types the device can handle; a translator entry is kept only if all of its
	    // required types appear here.
	    final List<String> modalities = CaptureTypes.getAvailableCaptureTypes(mActivity);
	    mCaptureTypeTranslator = mActivity.mHtmlMessageInfo.mInfo.getCaptureTypeTranslator();
	    mSupportedCaptureTypes = new ArrayList<String>(mCaptureTypeTranslator.getSize());
	    // An entry counts as supported only when every capture type it maps to, after correction,
	    // is available. An entry whose list is empty stays supported, because the inner loop never
	    // clears the flag.
	    for (Map.Entry<String, List<String>> entry : mCaptureTypeTranslator.getEntrySet())
	    {
            if (entry != null)
            {
                List<String> reqs = entry.getValue();
                boolean support = true;
                for (String req : reqs)
                {
                    req = CaptureAlgorithm.getCorrectedCaptureType(req);
                    if (!modalities.contains(req))
                    {
                        support = false;
                        break;
                    }
                }
                if (support)
                {
                    mSupportedCaptureTypes.add(entry.getKey());
                }
            }
	    }
	}
	/**
	 * Filled only by the constructor and read by isSupported, getSupportedCaptureTypes and
	 * getEnrollMessageCaptureRequest.
	 */
	private final List<String> mSupportedCaptureTypes;
	
	/**
	 * Turns the capture callbacks into a blocking wait. The semaphore starts at zero, so acquire
	 * waits until one of the two callbacks releases it. A null mContent afterwards means a cancel
	 * or an error.
	 */
	private class JavascriptCaptureRequestListener implements CaptureRequestListener
	{

		Semaphore mSemaphore = new Semaphore(0);
		public Throwable mError = null;
		public List<SampleResponse> mContent =  null;

		@Override
		public void onCaptureComplete(List<SampleResponse> content) {
			mContent  = content;
			mSemaphore.release();
		}

		@Override
		public void onCaptureCancelled(Throwable error) {
			mError = error;
			mSemaphore.release();
		}

	}
	
	/**
	 * Builds a throwaway probe only to resolve the app id from the person and message info.
	 */
	static public String getAppId(IMSPerson person, IMSMessageInfo info){
		IMSBiometricProbe probe = new IMSBiometricProbe();
		probe.setIds(person, info);
		return probe.getAppId();
	}
	
	static public String getTenantId(IMSPerson person, IMSMessageInfo info){
		IMSBiometricProbe probe = new IMSBiometricProbe();
		probe.setIds(person, info);
		return probe.getTenantId();
	}

	/**
	 * Liveness check codes keyed by the capture type the server reports, such as "passphrase".
	 */
	private final HashMap<String, JsonArray> mDefaultLivenessChecks = new HashMap<String, JsonArray>();
	/**
	 * Set only after the server returns a non-null array, so a null reply makes the next call ask
	 * the server again.
	 */
	private boolean mHasGottenLivenessInfo = false;

	/**
	 * Blocks on a network call the first time. Later calls read the cache and return an empty
	 * array for types the server did not list.
	 */
	private JsonArray getDefaultLivenessForCaptureType(String captureType) throws IOException, IMSServerException {
		// NOTE: This call blocks and will not return until liveness information has been returned from the server
		if(!mHasGottenLivenessInfo){
			String tenantCode = mActivity.mHtmlMessageInfo.mInfo.getTenantCode();
			String appCode = mActivity.mHtmlMessageInfo.mInfo.getApplicationCode();

			// Codes missing from the message info fall back to the tenant of the person's server.
			if(tenantCode == null || tenantCode.isEmpty()){
				tenantCode = mActivity.mHtmlMessageInfo.mPerson.getServer().getTenant().getTenantId();
			}

			if(appCode == null || appCode.isEmpty()){
				appCode =  mActivity.mHtmlMessageInfo.mPerson.getServer().getTenant().getApplicationCode();
			}
			AlgInfo[] infos = IMS.communicator.getAlgInfosForTenantAppPerson(mActivity.mHtmlMessageInfo.mPerson, tenantCode, appCode);
			if(infos != null){
				for(AlgInfo alginfo : infos){
					if(alginfo != null){
						LivenessCheckInfo[] checks = alginfo.getLivenessChecks();
						JsonArray checkArr = new JsonArray();
						for(LivenessCheckInfo checkInfo : checks){
							checkArr.add(checkInfo.getCode());
						}
						// A later entry with the same capture type replaces an earlier one.
						mDefaultLivenessChecks.put(alginfo.getCaptureType(), checkArr);
					}
				}
				mHasGottenLivenessInfo = true;
			}

		}
		// The page may say "voice", but the cache uses the server name "passphrase".
		if("voice".equals(captureType)){
			captureType = "passphrase";
		}
		if(mDefaultLivenessChecks.containsKey(captureType)){
			return mDefaultLivenessChecks.get(captureType);
		}
		return new JsonArray();
	}
	
	/**
	 * Runs on a worker thread, because it waits for capture to finish. The result always starts
	 * with success true; each failure path below overwrites success and adds status, code and
	 * message.
	 */
	private JsonObject handleBiometric(final String token, final String arguments, boolean isVerify)
	{
	    JsonObject ret = new JsonObject();
	    
	    ret.addProperty("event-type", isVerify ? "verification" : "enrollment");
	    ret.addProperty("success", true);
	    
	    try {
            JavascriptCaptureRequestListener listener = new JavascriptCaptureRequestListener();
            
            // On invalid arguments this writes the error fields into ret and returns null, so ret
            // is returned with no capture started.
            CaptureRequest request = getCaptureRequest(arguments, ret, listener, isVerify);
            if (request != null)
            {
                ret.addProperty("modality", request.getGlobalModality());
                request.startCapture(mActivity);
                
                // Waits here, without reacting to interrupts, until onCaptureComplete or
                // onCaptureCancelled releases the semaphore.
                listener.mSemaphore.acquireUninterruptibly();
                if (listener.mContent == null)
                {
                    ret.addProperty("success", false);
                    if (listener.mError == null)
                    {
                        ret.addProperty("status", IMSJSResponse.Status.CANCELLED);
                        ret.addProperty("code", IMSJSResponse.Code.CANCELLED);
                        ret.addProperty("message", "Cancelled");
                    }
                    else
                    {
                        insertException(ret, listener.mError);
                    }
                }
                else if (listener.mContent.size() > 0)
                {
                    final String tenantId = getTenantId(mActivity.mHtmlMessageInfo.mPerson, mActivity.mHtmlMessageInfo.mInfo);
                    final String appId =    getAppId(mActivity.mHtmlMessageInfo.mPerson, mActivity.mHtmlMessageInfo.mInfo);
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // A Referer header is sent only for a non-null message id that is not the
                    // direct-message id.
                    if (!IMSMessage.DIRECT_MESSAGE_ID.equals(mActivity.mHtmlMessageInfo.mInfo.messageId) && mActivity.mHtmlMessageInfo.mInfo.messageId != null){
                    	headers.put("Referer", mActivity.mHtmlMessageInfo.mPerson.getUri().toString() + "/message/" + mActivity.mHtmlMessageInfo.mInfo.messageId);
                    }
                    JsonObject meta = new JsonObject();
                    IMSBiometricResponse response;

                    if (isVerify)
                    {//verification event
                        response = IMS.communicator.verifyPerson(mActivity.mHtmlMessageInfo.mPerson,
                                listener.mContent, tenantId, appId, headers, meta);
                        // The activity keeps every verification response, whether it succeeded or
                        // failed.
                        mActivity.mVerifyEvents.add(response);
                        ret.addProperty("success", response.wasSuccessful());
                        if (!response.wasSuccessful()){
                            ret.addProperty("status", "Failed");
                        }
                    }
                    else
                    {//enrollment event

                        // For an enroll message, the enroll id goes into the metadata of the first
                        // sample whose capture type matches the enroll info.
                        if (mActivity.mHtmlMessageInfo.mInfo.isEnrollMessage())
                        {
                            IMSMessageInfo.EnrollInfo enrollInfo = mActivity.mHtmlMessageInfo.mInfo.getEnrollInfo();
                            for (SampleResponse resp : listener.mContent)
                            {
                                if (enrollInfo.captureType.equals(resp.getCaptureType()))
                                {
                                    addToExtra(resp.getMetadata(), "enrollId", new JsonPrimitive(enrollInfo.enrollId));
                                    break;
                                }
                            }
                        }

                        response = IMS.communicator.enrollPerson(mActivity.mHtmlMessageInfo.mPerson, listener.mContent, tenantId, 
                                appId, headers, meta);
                        mActivity.mEnrollEvents.add(response);
                        ret.addProperty("success", response.success);
                    }
                }
                else
                {
                    //No samples were captured, so there is nothing to send to the server.
                    ret.addProperty("success", true);
                }
            }
		}
		catch (Throwable e)
		{
		    // Any throwable from parsing, capture or the server call becomes error fields in the
		    // result instead of escaping the worker thread.
		    insertException(ret, e);
		}
				
		return ret;
	}
	
	/**
	 * Creates or replaces the "__extra__" entry when it is missing or not an object, then sets the
	 * field inside it. For example, {"__extra__": 5} becomes {"__extra__": {"enrollId": ...}}. A
	 * null meta is ignored.
	 */
	public static void addToExtra(JsonObject meta, String field, JsonElement addition){
		if (meta != null){
			if (!meta.has("__extra__") || meta.get("__extra__") == null || !meta.get("__extra__").isJsonObject()){
				meta.add("__extra__", new JsonObject());
			}
			meta.get("__extra__").getAsJsonObject().add(field, addition);
		}
	}
	
	@JavascriptInterface
	public String getEnrolledCaptureTypes()
	{
	    JsonArray arr = new JsonArray();
	    boolean isVoiceEnrolled = false;
	    // Null and empty types are skipped and duplicates are dropped. "voice" is added once as an
	    // alias when "passphrase" is enrolled: ["face","passphrase","face"] gives
	    // ["face","passphrase","voice"].
	    for (String captureType : mActivity.mHtmlMessageInfo.mPerson.getEnrolledCaptureTypes())
	    {
	        if (captureType != null && !captureType.isEmpty())
	        {
	        	JsonPrimitive jsonPrimitive = new JsonPrimitive(captureType);
	            if(!arr.contains(jsonPrimitive)){
	            	arr.add(jsonPrimitive);
	            }
	            if ("passphrase".equals(captureType))
	            {
	                isVoiceEnrolled = true;
	            }
	        }
	    }
	    
	    if (isVoiceEnrolled)
	    {
	        arr.add(new JsonPrimitive("voice"));
	    }
	    
	    return arr.toString();
	}
	
	@JavascriptInterface
	public String getMetadata()
	{
		return mActivity.mHtmlMessageInfo.mInfo.getMetadata().toString();
	}
	
	@JavascriptInterface
	public String getPerson()
	{
		// Only the person id from the message info is exposed to the page.
		JsonObject obj = new JsonObject();
		obj.addProperty("id", mActivity.mHtmlMessageInfo.mInfo.getPersonId());
		return obj.toString();
	}
	
	@JavascriptInterface
	public String getDevice()
	{
		return IMSDevice.toJson(IMS.device);
	}
	
	@JavascriptInterface
	@Deprecated
	public String getSupportedModalities(){
		return getSupportedCaptureTypes();
	}
	
	@JavascriptInterface
	public String getSupportedCaptureTypes() {
		CaptureTypes.getAvailableCaptureTypes(mActivity);
		// Serializes the list the constructor computed, as a JSON array of strings.
		return new Gson().toJson(mSupportedCaptureTypes, new TypeToken<List<String>>(){}.getType());
	}
	
	@JavascriptInterface
	public String getPalmCaptureAlgorithm()
	{
		return getCaptureAlgorithm("palm");
	}
	
	@JavascriptInterface
	public String getCaptureAlgorithm(final String captureType)
	{
		// Looks up the algorithm registered for the capture type, which retrieveAlgorithms may
		// have replaced with the server's mapping.
		return CaptureAlgorithm.get(captureType).getAlgCode();
	}
	
	@JavascriptInterface
	public String enroll(final String args)
	{
        // The token is returned to the page right away; the result arrives later through
        // tokenEventCompleted with the same token. If acquireUI returns false, no thread starts
        // and no event follows for this token.
        final String token = UUID.randomUUID().toString();
        if (mActivity.acquireUI())
        {
            final Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    JsonObject ret = handleBiometric(token, args, false);
                    
                    // The UI is released before the result is posted, so the page can start
                    // another call from its callback.
                    mActivity.releaseUI();
                    
                    tokenEventCompleted(token, ret);
                }
            });
            th.start();
        }
		return token;
	}

	/**
	 * Replaces the shared CaptureAlgorithm mapping for each capture type the server returns, then
	 * initializes the preview factory if one exists. IO and server errors are printed and not
	 * thrown, so callers get no failure signal.
	 */
	public static void retrieveAlgorithms(IMSPerson person,final String tenantId, final  String appId){

	    Log.d(IMSJavascriptInterface.class.getSimpleName(), ".retrieveAlgorithms()");
	    try {
	        List<IMSTenantAlgorithmResponse> tenantAlgorithmResponses = IMS.communicator.getTenantAlgorithms(person, null, tenantId, appId, null, null);
	        System.out.printf(".retrieveAlgorithms(): retrieved list of tenant algorithms: %s\n", tenantAlgorithmResponses);
	        for (IMSTenantAlgorithmResponse imsTenantAlgorithmResponse : tenantAlgorithmResponses) {
	          String captureType = imsTenantAlgorithmResponse.algorithm.captureType;
	          CaptureAlgorithm.set(captureType, imsTenantAlgorithmResponse.getCaptureAlgorithm());
	          CaptureAlgorithm captureAlgorithm = CaptureAlgorithm.get(captureType);
	          System.out.printf(".retrieveAlgorithms(): server captureType %s mapped to SDK captureType %s / bioType %d / algorithm %s\n", captureType, captureAlgorithm.getCaptureType(), captureAlgorithm.getBioType(), captureAlgorithm.getAlgCode());
	        }
	        CapturePreviewFactory capturePreviewFactory = CapturePreviewFactory.getInstance(null);
	        if(capturePreviewFactory != null){
	            capturePreviewFactory.init();
	        }

	    } catch (IOException e) {
	        System.out.printf(".handleBiometric(): Exception! %s", e.getMessage());
	    } catch (IMSServerException e){
	    	e.printStackTrace();
	    }
	    
	}
	@JavascriptInterface
    public String verify(final String args)
	{
        // Same flow as enroll, but handleBiometric is run in verification mode.
        final String token = UUID.randomUUID().toString();
        if (mActivity.acquireUI())
        {
            Thread th = new Thread(new Runnable() {

                @Override
                public void run() {
                    JsonObject ret = handleBiometric(token, args, true);
                        
                    mActivity.releaseUI();
                    
                    tokenEventCompleted(token, ret);
                }
            });
            th.start();
        }
		return token;
	}
	
	/**
	 * Always sets success false and status ERROR, then fills code and message according to the
	 * exception type. For example, an IWSException whose args are ["E1"] gives code "E1" and no
	 * message.
	 */
	private void insertException(JsonObject ret, Throwable e)
	{
	    Log.d("JSExport", "ERROR " + e.getMessage());
	    e.printStackTrace();
        ret.addProperty("success", false);
        ret.addProperty("status", IMSJSResponse.Status.ERROR);
	    if (e instanceof IMSServerException)
        {		    
	        final IMSServerError err = ((IMSServerException)e).getError();
		    if (err != null)
		    {
			    ret.addProperty("code", err.code);
			    if (err.errors != null && err.errors.length != 0)
			    {
			        // Only the first server error string is passed on to the page.
			        ret.addProperty("message", err.errors[0]);
			    }
		    }
        }
	    else if(e instanceof SDKErrorCodeException) {
			IMSJSResponse response = ((SDKErrorCodeException) e).getResponse();
			if(response != null){
				response.addToObject(ret);
			}
		}
	    else if(e instanceof IWSException) {
			IMSJSResponse response = new IMSJSResponse();
			response.success = false;
			response.status = ((IWSException) e).getErrorCode();
			String[] args = ((IWSException) e).getArgs();
			if(args != null){
				// args[0] becomes the code and args[1] the message; any further args are ignored.
				if(args.length != 0){
					response.code = args[0];
				}
				if(args.length > 1){
					response.message = args[1];
				}
			}
			response.addToObject(ret);
		}
	    else
	    {
	        ret.addProperty("code", IMSJSResponse.Code.SDK_ERROR);
	        ret.addProperty("message", IMSJSResponse.Message.GENERIC_DEVICE_ERROR);
	    }
	}
	
	@JavascriptInterface
	public void endMessage(String data)
	{
	    if (mActivity.acquireUI())
        {
    		// A JSON object that already has "data" is passed on as it is; any other value is
    		// wrapped, so 42 becomes {"data":42}. Unparsable text throws out of this bridge call.
    		JsonElement elem = new JsonParser().parse(data);
    		JsonObject ret = null;
    		if (elem.isJsonObject() && elem.getAsJsonObject().has("data"))
    		{
    		    ret = elem.getAsJsonObject();
    		}
    		else
    		{
    		    ret = new JsonObject();
    		    ret.add("data", elem);
    		}
    		
    		mActivity.finishMessage(ret, "message_completed");
        }
	}
	
	@JavascriptInterface
	public void abandonMessage(String data)
	{
	    if (mActivity.acquireUI())
        {
            // Parses and wraps the payload the same way as endMessage, but finishes with the
            // abandoned event.
            JsonElement elem = new JsonParser().parse(data);
            JsonObject ret = null;
            if (elem.isJsonObject() && elem.getAsJsonObject().has("data"))
            {
                ret = elem.getAsJsonObject();
            }
            else
            {
                ret = new JsonObject();
                ret.add("data", elem);
            }
        
            mActivity.finishMessage(ret, IMSResponse.EVENT_MESSAGE_ABANDONED);
        }
	}

    @JavascriptInterface
    public boolean isPalmRedRocks()
    {
        return CaptureAlgorithm.isPalmRedRocks();
    }
	
	/**
	 * Writes the failure fields that handleBiometric returns to the page when a request cannot be
	 * built.
	 */
	protected void setStatusError(JsonObject statusInformation, String error)
	{
		statusInformation.addProperty("success", false);
		statusInformation.addProperty("status", "Error");
		statusInformation.addProperty("message", error);
	}
	
	/**
	 * Checks the supported modalities list and returns the result.
	 * A null modality returns false; "fingerprint" is always supported.
	 * Should only be called after mSupportedCaptureTypes has been populated
	 * @param modal the modality to check for support
	 * @return if the modality is supported or not
	 */
	private boolean isSupported(String modal){
		if(modal != null){
			// Normalizes by trimming and lower-casing, so " Face " is checked as "face".
			modal = modal.trim().toLowerCase();
			if ("fingerprint".equals(modal))
			{
				return true;
			}
			return mSupportedCaptureTypes.contains(modal);
		}else
			return false;
	}
	
    /**
     * Accepts an object, an array of modalities, or a single primitive capture type, and returns
     * an object whose "modalities" array has been checked. On rejection it returns null and writes
     * the reason into statusInformation.
     */
    protected JsonObject parseCaptureArgs(String jsonArgs, JsonObject statusInformation)
    {
        JsonElement parsed = new JsonParser().parse(jsonArgs);
        JsonObject args = null;
        if (parsed.isJsonObject())
        {
            args = parsed.getAsJsonObject();
        }
        else if (parsed.isJsonArray())
        {
            args = new JsonObject();
            args.add("modalities", parsed.getAsJsonArray());
        }
        else if (parsed.isJsonPrimitive())
        {
            args = new JsonObject();
            args.add("captureType", parsed);
            // The primitive path returns early with exactly one corrected modality and keeps the
            // raw value under "captureType".
            String modal = CaptureAlgorithm.getCorrectedCaptureType(parsed.getAsString().trim().toLowerCase());
            if (!isSupported(modal)) {
            	setStatusError(statusInformation, String.format("Unsupported capture type (%s) in message. Cannot continue.", modal));
            	return null;
            }
            JsonArray arr = new JsonArray();
            arr.add(new JsonPrimitive(modal));
            args.add("modalities", arr);
            return args;
        }
        else
        {
            setStatusError(statusInformation, String.format("Json Value '%s' not allowed.", parsed.toString()));
            return null;
        }
        
        JsonArray arr;
        // An explicit "modalities" array wins. Otherwise "modality" is repeated "samples" times:
        // {"modality":"face","samples":"3"} gives ["face","face","face"]. Unparsable samples
        // leaves the count at 1, and zero or a negative count gives an empty array that is
        // rejected below.
        if (args.has("modalities") && args.get("modalities").isJsonArray())
        {
            arr = args.get("modalities").getAsJsonArray();
        }
        else if (args.has("modality"))
        {
            int numSamples = 1;
            if (args.has("samples"))
            {
                try
                {
                    numSamples = Integer.parseInt(args.get("samples").getAsString());
                }
                catch (NumberFormatException ignored) {}
            }
            
            JsonElement modality = new JsonPrimitive(args.get("modality").getAsString());
            arr = new JsonArray();
            for (int i = 0; i < numSamples; i++)
            {
                arr.add(modality);
            }
            args.remove("samples");
            args.remove("modality");
            args.add("modalities", arr);
        }
        else
        {
            setStatusError(statusInformation, "captureTypes field empty or not of type array");
            return null;
        }
        
		// The requested types are echoed into the status before validation, so error results still
		// show what was asked for.
		statusInformation.add("captureTypes", arr);
		
		if (arr.size() == 0)
		{
			setStatusError(statusInformation, "Empty array passed in!");
			return null;
		}
			
		for (int i = 0; i < arr.size(); i++)
		{
			// Checks the corrected name, but the array keeps the page's original strings.
			String modal = CaptureAlgorithm.getCorrectedCaptureType(arr.get(i).getAsString().toLowerCase().trim());
			
			if (!isSupported(modal))
			{
				setStatusError(statusInformation, String.format("modality '%s' not supported", modal));
				return null;
			}
		}
		
		args.add("modalities", arr);
		
		return args;
    }
    
    /**
     * Builds the request from the message's enroll info instead of the page's arguments. It
     * returns null after writing an error when the capture type or any enroll sample is
     * unsupported.
     */
    protected CaptureRequest getEnrollMessageCaptureRequest(JsonObject status, CaptureRequestListener listener) throws IOException, IMSServerException 
    {
        CaptureRequest request = null;
        CaptureRequest.Builder builder = new CaptureRequest.Builder();
        builder.setTranslator(mCaptureTypeTranslator);
        builder.setListener(listener);
        builder.setMetadata(mActivity.mHtmlMessageInfo.mInfo.getMetadata().getAsJsonObject());
        builder.isVerify(false);
        
        IMSMessageInfo.EnrollInfo info = mActivity.mHtmlMessageInfo.mInfo.getEnrollInfo();
        
        String captureType = CaptureAlgorithm.getCorrectedCaptureType(info.captureType.trim().toLowerCase());
        builder.setCaptureType(captureType);
        
        // Checks the list directly, so the fingerprint exception in isSupported does not apply to
        // the capture type itself.
        if (!mSupportedCaptureTypes.contains(captureType)) 
        {
            setStatusError(status, String.format("Unsupported capture type (%s) in message. Cannot continue.", captureType));
            return request;
        }
        
        for (String modal : info.enrollSamples)
        {
        	// Enroll samples named "voice" are validated under "passphrase".
        	if("voice".equals(modal))
        		modal = "passphrase";
            if (!isSupported(modal))
            {
                setStatusError(status, String.format("modality '%s' not supported", modal));
                return request;
            }
        }

        JsonObject sampleMetadata = new JsonObject();
        
        sampleMetadata.addProperty("biotype", mActivity.mHtmlMessageInfo.mInfo
                .getEnrollInfo().bioType);

		// Liveness is looked up with the uncorrected capture type from the enroll info.
		sampleMetadata.add("liveness_checks", getDefaultLivenessForCaptureType(info.captureType));

        
        // Only one modality, the corrected capture type, is added whatever the number of enroll
        // samples.
        builder.addModality(captureType,
                sampleMetadata);
        

        return builder.build();
    }

    /**
     * Returns the palm biotype, left or right, of the person's most recent palm enrollment, or def
     * when there is none or no metadata.
     */
    int getLatestPalmEnrollment(int def)
    {
        IMSBiometricMetadata personData = mActivity.mHtmlMessageInfo.mPerson.getPersonBiometricMetadata();
        if (personData != null)
        {
            // Sorting a clone leaves the person's own array order untouched.
            IMSEnrollmentMetadata[] reverseSortedData = personData.enrollmentData.clone();
            Arrays.sort(reverseSortedData, new Comparator<IMSEnrollmentMetadata>() {

                @Override
                public int compare(IMSEnrollmentMetadata o1,
                        IMSEnrollmentMetadata o2) {
                    if (o1 == null)
                    {
                        return (o2 == null ? 0 : 1); 
                    }
                    else if (o2 == null)
                    {
                        return -1;
                    }
                    
                    // Newest first, with nulls sorted to the end. For timestamps 100 (left) and
                    // 200 (right), the right palm is found first.
                    return Long.valueOf(o2.enrollTimestamp).compareTo(o1.enrollTimestamp); //reverse order
                }
            });
            
            for (IMSEnrollmentMetadata enrollRecord : reverseSortedData)
            {
                if (enrollRecord != null 
                        && (enrollRecord.bioType == CaptureTypes.BIOTYPE_PALM_LEFT || enrollRecord.bioType == CaptureTypes.BIOTYPE_PALM_RIGHT))
                {
                    return enrollRecord.bioType;
                }
            }
        }
        
        return def;
    }
	
	/**
	 * Parses the arguments string and builds a capture request from it.
	 * @param jsonArgs the JSON arguments passed from the page
	 * @param statusInformation receives error details when the arguments are rejected
	 * @return the capture request, or null if the arguments are not valid
	 */
	protected CaptureRequest getCaptureRequest(String jsonArgs, JsonObject statusInformation, CaptureRequestListener listener, boolean isVerify) throws IOException, IMSServerException
	{
	    // For enroll messages that are not verifications, the page's arguments are ignored.
	    if (mActivity.mHtmlMessageInfo.mInfo.isEnrollMessage() && !isVerify)
	    {
	        return getEnrollMessageCaptureRequest(statusInformation, listener);
	    }
	    
		CaptureRequest.Builder builder = new CaptureRequest.Builder();
		JsonObject metadata;
		JsonElement e = mActivity.mHtmlMessageInfo.mInfo.getMetadata().getAsJsonObject();
		if (e != null)
		{
			// Copies the metadata by serializing and reparsing it, so per-request changes do not
			// alter the message info's metadata.
			metadata = new JsonParser().parse(mActivity.mHtmlMessageInfo.mInfo.getMetadata().getAsJsonObject().toString()).getAsJsonObject();

		}
		else
		{
			metadata = new JsonObject();
		}
		
		builder.setListener(listener);
		builder.setMetadata(metadata);
		builder.isVerify(isVerify);
		
		JsonObject args = parseCaptureArgs(jsonArgs, statusInformation);
		if (args == null)
		{
		    return null;
        }
		JsonArray arr = args.get("modalities").getAsJsonArray();
		JsonElement captureTypeElem = args.get("captureType");
		String captureType = null;
		if (captureTypeElem != null && captureTypeElem.isJsonPrimitive())
		{
		    captureType = captureTypeElem.getAsString();
		}

		for (int i = 0; i < arr.size(); i++) {
			String modality = arr.get(i).getAsString().trim().toLowerCase();
			JsonObject meta = new JsonObject();
			
			if ("palm".equals(modality))
			{
			    // Palm requests use the hand of the latest palm enrollment, or the algorithm's
			    // default biotype when none is found.
			    meta.addProperty("biotype", getLatestPalmEnrollment(CaptureAlgorithm.get("palm").getBioType()));
			}

			// Each modality gets its own default liveness list; the first call here may block on
			// the server.
			meta.add("liveness_checks", getDefaultLivenessForCaptureType(modality));
			builder.addModality(modality, meta);
			
		}
		// The capture type is set only when the page supplied one as a primitive.
		if (captureType != null)
		{
		    builder.setCaptureType(captureType);
		}
		builder.setTranslator(mCaptureTypeTranslator);
		return builder.build();
	}

	protected void tokenEventCompleted(String token, JsonElement ret)
	{
		// Puts the token and the result JSON into a javascript: URL that calls the page's
		// completion handler.
		final String url = String.format("javascript:GMI._eventCompleted('%s',%s)", token, ret.toString());
		// Loading the URL is posted to the UI thread because the WebView must be used from that
		// thread, and this method runs on a worker thread.
		mActivity.runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				if (mActivity != null && mActivity.mWebView != null) {
					mActivity.mWebView.loadUrl(url);
				}
			}
		});
	}
}
