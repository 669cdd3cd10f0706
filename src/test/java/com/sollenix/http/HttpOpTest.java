package com.sollenix.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HttpOpTest {
    // The mediahub login digest is built from these lowercase hex MD5 strings.
    @Test
    public void md5IsLowercaseHexOfTheBytes() throws Exception {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", HttpOp.Md5(""));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HttpOp.Md5("abc"));
    }
}
