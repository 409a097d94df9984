package com.syraren.ims.api;

import static org.junit.Assert.assertEquals;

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
        assertEquals("https://h/base/usermanager",
                new IMSServer("http://h/base/gmiserver").getUserManagerUri().toString());
    }

    @Test
    public void aSeparateUserManagerIsUsedAsGivenAndTheServerTakenWhole() {
        IMSServer server = new IMSServer("http://h/root");
        server.setUserManagerUrl("http://um/manager");
        assertEquals("https://um/manager", server.getUserManagerUri().toString());
        assertEquals("https://h/root", server.getUri().toString());
    }
}
