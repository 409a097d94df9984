/*
 * Checks IMSServer's URL rules and the model classes' equality and parsing rules, with no network.
 * https is forced, gmiserver is added only when absent, and the user manager URI replaces the last
 * path segment unless a separate URL is set. Devices compare by id ignoring case, and persons by
 * id rather than by hash. An enrollment with null enrollData falls back to defaults, and metadata
 * maps that are set back are kept.
 */
package com.syraren.ims.api;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IMSServerTest {

    @Test
    public void serverUriForcesHttpsAndAddsGmiserverOnce() {
        assertEquals("https://localhost:8443/gmiserver",
                new IMSServer("http://localhost:8443").getUri().toString());
        assertEquals("https://localhost:8443/gmiserver",
                new IMSServer("https://localhost:8443/gmiserver").getUri().toString());
    }

    @Test
    public void userManagerTakesThePlaceOfTheLastSegment() {
        assertEquals("https://localhost:8443/usermanager",
                new IMSServer("https://localhost:8443").getUserManagerUri().toString());
        // With gmiserver as the last segment it is replaced, so base/gmiserver gives
        // base/usermanager.
        assertEquals("https://h/base/usermanager",
                new IMSServer("http://h/base/gmiserver").getUserManagerUri().toString());
    }

    @Test
    public void aSeparateUserManagerIsUsedAsGivenAndTheServerTakenWhole() {
        IMSServer server = new IMSServer("http://h/root");
        server.setUserManagerUrl("http://um/manager");
        assertEquals("https://um/manager", server.getUserManagerUri().toString());
        // Setting a user manager URL leaves getUri alone: the path root is kept and gmiserver is
        // not appended.
        assertEquals("https://h/root", server.getUri().toString());
    }

    @Test
    public void devicesAndPersonsAreTheSameExactlyWhenTheirIdsAre() {
        // one device (its id in another case, its push token renewed); two persons whose URIs share a string hash
        IMSServer server = new IMSServer("https://localhost:8443");
        // The set size of 1 shows that the two devices are equal and hash alike; the false shows
        // that equal string hashes alone do not make persons equal.
        assertEquals(Arrays.asList(1, false), Arrays.asList(
                new HashSet<>(Arrays.asList(new IMSDevice("5d1f0c3a9b7e4268", "token1", "android", "15", "1.0"),
                        new IMSDevice("5D1F0C3A9B7E4268", "token2", "android", "15", "1.0"))).size(),
                new IMSPerson("Aa", server).equals(new IMSPerson("BB", server))));
    }

    @Test
    public void anEnrollmentInfoWithANullEnrollDataGivesTheDefaults() {
        IMSMessageInfo info = IMSMessageInfo.fromJson("{\"template\":\"enroll_face\",\"metadata\":{\"enrollData\":null}}");
        // A null enrollData falls back to enrollId -1, and the capture type taken from the
        // template enroll_face maps face to itself.
        assertEquals(-1, info.getEnrollInfo().enrollId);
        assertEquals(Arrays.asList("face"), info.getCaptureTypeTranslator().getSamples("face"));
    }

    @Test
    public void metadataEditedAndPassedBackIsKept() {
        IMSBiometricData data = new IMSBiometricData(new StringEntity("246810", "UTF-8"), 70);
        data.put("pinLength", "6");
        Map<String, String> metadata = data.getMetadata();
        metadata.put("attempt", "1");
        data.setMetadata(metadata);
        IMSBiometricProbe probe = new IMSBiometricProbe();
        probe.put("pinLength", "6");
        // Passing the map from getMetadata back in keeps the entries set earlier through put.
        probe.setMetadata(probe.getMetadata());
        assertEquals(Arrays.asList("6", "6"), Arrays.asList(data.get("pinLength"), probe.get("pinLength")));
    }
}
