/*
 * Tests the Oz client against the local IMS and Oz servers. A token given a one-second lifetime
 * has expired after a 1.1 s sleep, and getAccount must renew it for the same account. A revoked
 * refresh token must give InvalidTicketError. With the wire-trace preference set before a restart,
 * a /version request and its reply must appear in wire_trace.txt.
 */
package com.adobe.revel.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.adobe.revel.oz.HttpRequestManager;
import com.adobe.revel.oz.Oz;
import com.adobe.revel.oz.OzException;
import com.adobe.revel.standin.Http;
import com.adobe.revel.standin.OzStandIn;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class OzClientTest extends AppTest {

    @Test
    public void anExpiredAccessTokenIsRenewedBeforeAnUploadRequest() throws Exception {
        Http.IMS.tokenLifetimeSeconds = 1;
        signIn(OzStandIn.VALID);
        String first = Oz.getInstance().getAccess().getAccessToken();
        Thread.sleep(1100);
        // Set back to an hour, so the renewed token cannot expire during the rest of the test.
        Http.IMS.tokenLifetimeSeconds = 3600;

        // getAccount renews the expired token before asking for the account, so the access now
        // holds a new token.
        assertEquals(OzStandIn.VALID, Oz.getInstance().getAccount().getEmail());
        String renewed = Oz.getInstance().getAccess().getAccessToken();
        assertNotEquals(first, renewed);
        assertEquals(Http.OZ.account(OzStandIn.VALID).id, Http.IMS.accountOf(renewed));
    }

    @Test
    public void aRefusedRefreshGivesInvalidTicketError() throws Exception {
        Http.IMS.tokenLifetimeSeconds = 1;
        signIn(OzStandIn.VALID);
        Thread.sleep(1100);
        Http.IMS.revokeRefreshTokens();
        try {
            Oz.getInstance().getAccess().renew();
            fail("renewed");
        } catch (OzException e) {
            assertEquals(OzException.Error.InvalidTicketError, e.mError);
        }
    }

    @Test
    public void theWireTraceSettingWritesRequestsAndResponsesToAFile() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wire_trace_preference", true).commit();
        // Restarted so that the app reads the preference while it starts.
        StartTest.restart(app);
        try {
            // isNetworkReachable sends the version request that the trace must then contain.
            assertTrue(Oz.getInstance().isNetworkReachable());
        } finally {
            // Switched off in the finally so tracing does not stay on for later tests in the same
            // process.
            HttpRequestManager.getInstance().setWireTracing(false);
        }
        String trace = new String(Files.readAllBytes(new File(app.getFilesDir(), "wire_trace.txt").toPath()));
        assertTrue(trace, trace.contains("GET /version HTTP/1.1"));
        assertTrue(trace, trace.contains("{\"version\":\"1.0\"}"));
    }
}
