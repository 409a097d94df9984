package com.syraren.ims.api;

import com.google.gson.annotations.Expose;

/**
 * Partial representation of the person metadata stored in the data field of a IMS server record. This exists to allow deserialization of the JSON
 * into a usable object structure.
 * 
 */
class IMSPersonMetadata implements IMSJsonable {
    /**
     * Read from server responses but left out of serialized request bodies.
     */
    @IMSSerializer.ExcludeInHttpEntity(deserialization = false, serialization = true)
    @Expose
    public IMSBiometricMetadata biometricMetadata;
}
