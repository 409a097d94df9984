/*
 * Maps capture-type strings to concrete CapturePreview classes and builds configured preview
 * instances for them. A single shared instance holds an application context through a weak
 * reference. At construction, it registers a preview class for each CaptureAlgorithm whose code
 * fragment provides one. Face and live-face types skip the registry and pick a face fragment from
 * the request's liveness checks. Creating a preview instantiates the class through its public
 * no-argument constructor and asks canCapture. Only then does it add the capture type and liveness
 * codes to the parameters and call setParameters.
 */
package com.syraren.ims.capture.preview;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syraren.ims.capture.CaptureAlgorithm;
import com.syraren.ims.capture.CaptureRequest;
import com.syraren.ims.capture.CaptureTypes;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CapturePreviewFactory {

    /**
     * These keys are written into the parameters that every preview built by getCapturePreview
     * receives.
     */
    public static final String CAPTURE_TYPE_PARAMETER_FIELD = "__capture_type___";
    public static final String LIVENESS_CODES_PARAMETER_FIELD = "__liveness_codes__";

    private static CapturePreviewFactory FACTORY = null;

    private final HashMap<String, Class<? extends CapturePreview>> mRegisteredPreviews = new HashMap<>();

    /**
     * The weak reference lets the application context be collected. getInstance sets it again when
     * it has been cleared.
     */
    private WeakReference<Context> mAppContext = null;

    private CapturePreviewFactory(Context context) {
        setContext(context);
        init();
    }

    private Context getContext() {
        return mAppContext != null ? mAppContext.get() : null;
    }

    private void setContext(Context context) {
        if(context != null) {
            mAppContext = new WeakReference<>(context.getApplicationContext());
        }
    }

    public void init() {
        for (CaptureAlgorithm alg : CaptureAlgorithm.getCaptureAlgorithms()) {
            CaptureAlgorithm.AlgCodeFragment cafrag = CaptureAlgorithm.AlgCodeFragment.get(alg.getAlgCode());
            if ((cafrag != null) && (cafrag.getCapturePreviewClass() != null)) {
                registerPreview(alg.getCaptureType(), cafrag.getCapturePreviewClass());
            }
        }
    }

    /**
     * Passing a null class removes the mapping, and registering a type again replaces the class
     * already mapped to it. The runtime subclass check catches raw-type calls that bypass the
     * generic bound. Abstract classes are rejected because constructFromClass cannot instantiate
     * them.
     */
    public void registerPreview(String captureType, Class<? extends CapturePreview> previewClass) {
        if (captureType == null) throw new IllegalArgumentException("captureType cannot be null.");
        if (previewClass == null) {
            mRegisteredPreviews.remove(captureType);
        } else {
            if (!CapturePreview.class.isAssignableFrom(previewClass)) {
                throw new IllegalArgumentException(String.format("Passed in class (%s) is not a subclass of %s", previewClass.toString(), CapturePreview.class.toString()));
            }
            if (Modifier.isAbstract(previewClass.getModifiers())) {
                throw new IllegalArgumentException(String.format("Passed in class (%s) is abstract", previewClass.toString()));
            }
            mRegisteredPreviews.put(captureType, previewClass);
        }
    }

    /**
     * For face types, request must be non-null because its liveness checks are read. Each matching
     * code sets the class, and a second match throws, even when it repeats the same code. For
     * example, ["blink","smile"] gives FaceCaptureFragment through "blink", while
     * ["blink","blink"] throws. For other types, the result comes from the registry and is null
     * when the type is unregistered.
     */
    public Class<? extends CapturePreview> getPreviewForCaptureType(String captureType, CaptureRequest.SampleRequest request) {
        Class<? extends CapturePreview> ret = null;
        String codeThatDecidedClass = "";
        if(captureType != null) {
            if(captureType.equals(CaptureTypes.CAPTURE_TYPE_FACE) || captureType.equals(CaptureTypes.CAPTURE_TYPE_LIVEFACE)) {
                //Face captures pick their preview fragment based on the liveness checks requested in the SampleRequest.
                //At most one liveness code from the map below may decide the class; two of them together throw.
                String[] livenessCodes = request.getLivenessChecks();

                HashMap<String, Class<? extends CapturePreview>> tempCodeMap = new HashMap<>();
                tempCodeMap.put("blink", FaceCaptureFragment.class);

                for(int i = 0; i < livenessCodes.length; ++i) {
                    if(tempCodeMap.containsKey(livenessCodes[i])) {
                        if(ret != null) {
                            throw new IllegalStateException(String.format("Cannot use liveness codes \"%s\" and \"%s\" at the same time", codeThatDecidedClass, livenessCodes[i]));
                        }
                        ret = tempCodeMap.get(livenessCodes[i]);
                        codeThatDecidedClass = livenessCodes[i];
                    }
                }
                //use the default
                if(ret == null) ret = FaceCaptureFragment.class;
            } else {
                ret = mRegisteredPreviews.get(captureType);
            }
        }
        return ret;
    }

    /**
     * Builds a throwaway instance only to ask canCapture. Any reflection failure is printed and
     * reported as false.
     */
    public boolean isCaptureTypeSupported(String captureType) {
        if (captureType != null) {
            Class<? extends CapturePreview> previewClass = mRegisteredPreviews.get(captureType);
            if (previewClass != null) {
                try {
                    CapturePreview preview = previewClass.getConstructor().newInstance();
                    return preview.canCapture(getContext(), captureType);
                }  catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * A null context on the first call returns null and creates nothing. Later calls may pass null
     * and still receive the existing instance.
     */
    public static CapturePreviewFactory getInstance(Context context) {
        if (FACTORY == null) {
            if(context == null) return null;
            FACTORY = new CapturePreviewFactory(context.getApplicationContext());
        }
        if ((context != null) && (FACTORY.getContext() == null)) FACTORY.setContext(context);
        return FACTORY;
    }

    /**
     * Only the top level of the object is checked, without the "request_parameters" fallback that
     * __getFromParameters uses.
     */
    public boolean isVoiceDigit(JsonObject sample_parameters){
        if (sample_parameters != null) {
            if(sample_parameters.has("voiceDigits")) {
                JsonElement elem = sample_parameters.get("voiceDigits");
                if ((elem != null) && (elem.isJsonArray())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The order follows HashMap iteration, so it is unspecified. A type is listed only if its
     * class can be built and it passes canCapture.
     */
    public List<String> getSupportedCaptureTypes() {
        ArrayList<String> ret = new ArrayList<String>();
        for (Map.Entry<String, Class<? extends CapturePreview>> entry : mRegisteredPreviews.entrySet()) {

            if (canBeCaptured(entry.getKey(), entry.getValue())) {
                ret.add(entry.getKey());
            }
        }
        return ret;
    }

    private boolean canBeCaptured(String captureType, Class<? extends CapturePreview> previewClass) {
        CapturePreview preview = constructFromClass(previewClass);
        return (preview != null) ? preview.canCapture(getContext(), captureType) : false;
    }

    private CapturePreview constructFromClass(Class<? extends CapturePreview> previewClass) {
        if (previewClass != null) {
            try {
                return previewClass.getConstructor().newInstance();
            }  catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * The caller's sampleParameters object is modified in place. request must be non-null for
     * every capture type because its liveness checks are always copied. Returns null when no class
     * is found, the class cannot be constructed, or canCapture refuses.
     */
    public CapturePreview getCapturePreview(String captureType, JsonObject sampleParameters, CaptureRequest.SampleRequest request) {
        Class<? extends CapturePreview> previewClass = getPreviewForCaptureType(captureType, request);
        if (previewClass != null) {
            CapturePreview preview = constructFromClass(previewClass);
            if ((preview != null) && (preview.canCapture(getContext(), captureType))) {
                if (sampleParameters == null) sampleParameters = new JsonObject();
                sampleParameters.addProperty(CAPTURE_TYPE_PARAMETER_FIELD, captureType);
                JsonArray livenessCodesJSONArray = new JsonArray();
                for(String s : request.getLivenessChecks())
                    livenessCodesJSONArray.add(s);
                sampleParameters.add(LIVENESS_CODES_PARAMETER_FIELD, livenessCodesJSONArray);
                preview.setParameters(sampleParameters);
                return preview;
            }
        }
        return null;
    }
}
