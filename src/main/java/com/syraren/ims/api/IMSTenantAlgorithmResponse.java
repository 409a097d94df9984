/*
 * Holds a tenant's algorithm response: threshold, server group and licence data as strings, plus
 * one nested Algorithm record. The getters and getCaptureAlgorithm all read that nested record,
 * and getCaptureAlgorithm combines it with the response's licence data to build a
 * CaptureAlgorithm.
 */
package com.syraren.ims.api;

import com.syraren.ims.capture.CaptureAlgorithm;

import java.util.List;

public class IMSTenantAlgorithmResponse implements IMSJsonable {
    /**
     * Non-static inner class holding one algorithm's settings. Its only behaviour is toString,
     * which quotes the String fields and prints the numbers and sample lists bare.
     */
    class Algorithm implements IMSJsonable{
        public  String   code;
        public  String   vendor;
        public  String   enrollActionAsInteger;
        public  String   captureType; // "face"
        public  int      bioType;
        public  int      templateType;
        public  List<Integer> enrollSamples;
        public  List<Integer> verifySamples;
        public  int      scoreThreshold;
        public  int      zscoreThreshold;
        public  int      fusionWeight;
        public  String enrollType;
        public  String enrollAction;       // "action"
        public  int enrollTypeAsInteger;
        public  String version;

        @Override
        public String toString() {
            return "Algorithm{" +
                    "code='" + code + '\'' +
                    ", vendor='" + vendor + '\'' +
                    ", enrollActionAsInteger='" + enrollActionAsInteger + '\'' +
                    ", captureType='" + captureType + '\'' +
                    ", bioType=" + bioType +
                    ", templateType=" + templateType +
                    ", enrollSamples=" + enrollSamples +
                    ", verifySamples=" + verifySamples +
                    ", scoreThreshold=" + scoreThreshold +
                    ", zscoreThreshold=" + zscoreThreshold +
                    ", fusionWeight=" + fusionWeight +
                    ", enrollType='" + enrollType + '\'' +
                    ", enrollAction='" + enrollAction + '\'' +
                    ", enrollTypeAsInteger=" + enrollTypeAsInteger +
                    ", version='" + version + '\'' +
                    '}';
        }
    }

    public  String threshold;
    public  String serverGroup;
    public  String licenseData;
    public Algorithm algorithm;

    /**
     * Each getter reads through algorithm, so algorithm must be set before any call or a
     * NullPointerException follows.
     */
    public String getAlgCode() {
        return algorithm.code;
    }

    public String getCaptureType() {
        return algorithm.captureType;
    }

    public int getBioType() {
        return algorithm.bioType;
    }

    public CaptureAlgorithm getCaptureAlgorithm() {
        // Only code, bioType, captureType and the licence data are carried over; thresholds,
        // samples and the other fields are dropped.
        CaptureAlgorithm captureAlgorithm = new CaptureAlgorithm(algorithm.code,algorithm.bioType,algorithm.captureType);
        // The licence data lives on the response rather than on the nested algorithm, so it is set
        // after construction.
        captureAlgorithm.setLicenseData(licenseData);
        return captureAlgorithm;
    }

    @Override
    public String toString() {
        // The nested algorithm is printed through its own toString, or as null when it is absent.
        return "IMSTenantAlgorithmResponse{" +
                "threshold='" + threshold + '\'' +
                ", serverGroup='" + serverGroup + '\'' +
                ", licenseData='" + licenseData + '\'' +
                ", algorithm=" + algorithm +
                '}';
    }
}
