/*
 * Builds QR text from CidQRParser.FORMAT, with the relying-party URL and user id URL-encoded, and
 * checks that each field decodes back. It then checks that null or malformed text makes the
 * constructor throw UnsupportedEncodingException.
 */
package com.pelmevan.cid.fido.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.junit.Test;

public class CidQRParserTest {

    @Test
    public void readsSponsorshipCode() throws Exception {
        String rp = "https://rp.example:8443/cid?tenant=a&b=1";
        // Encoding the URL keeps its own ? and & from being read as separators of the QR text.
        String text = String.format(CidQRParser.FORMAT, "sponsor", URLEncoder.encode(rp, "UTF-8"),
                "SC-123", URLEncoder.encode("jo@example.com", "UTF-8"), "ENV1");

        CidQRParser parser = new CidQRParser(text);

        assertEquals("sponsor", parser.getAction());
        assertEquals(rp, parser.getRPUrl());
        assertEquals("SC-123", parser.getCode());
        assertEquals("jo@example.com", parser.getUserId());
        assertEquals("ENV1", parser.getEnvId());
    }

    @Test
    public void refusesMalformedText() {
        String[] malformed = {
                null,
                "https://rp.example/?SC=1",              // not a CID code
                "CIDQR?A=sponsor&RP=https%3A%2F%2Frp",   // no code
                "CIDQR?A=sponsor&RP=%zz&SC=1",           // bad escape
                "CIDQR?A=sponsor&RP&SC=1",               // no value
        };
        // Each malformed case must throw; any other exception type escapes the catch and fails the
        // test.
        for (String text : malformed) {
            try {
                new CidQRParser(text);
                fail("accepted " + text);
            } catch (UnsupportedEncodingException expected) {
                // IntroActivity shows "Invalid code"
            }
        }
    }
}
