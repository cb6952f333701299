/*
 * Process-wide settings held in public static fields that any class reads or changes, for example
 * BaseRequestImpl reading isURITokenAllowed. Local mode is encoded solely by nsHost being null.
 */
package com.zaldetra.controlm.services.server;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class RunEnvironment {
    public static String nsHost;
    public static int nsPort = 13075;
    public static String thriftServerURL;
    public static String saasEMSwaggerServerURL;
    public static boolean noToken;
    public static String guiServerName = null;
    /**
     * 1800 seconds is thirty minutes.
     */
    public static int token_timeout_seconds = 1800; // seconds
    public static HashMap<String,String> elmentNameTranslationMap = null;
    public static boolean isURITokenAllowed = false;
    public static Charset defaultCharset = StandardCharsets.ISO_8859_1;
    public static Charset jsonCharset = StandardCharsets.UTF_8;

    /**
     * Returns a boxed Boolean; any non-null nsHost counts as non-local.
     */
    public static Boolean isLocal() {
        return nsHost == null;
    }

    public static void setLocal() {
        nsHost = null;
    }
    public static void setNonLocal() {
        // The stored string is never used as a host here; being non-null is what switches isLocal
        // to false.
        nsHost = "not_local";
    }

    /**
     * The server answers for SaaS (or a mock of it) when a SaaS EM server URL is set.
     */
    public static boolean isSaaSOrMock() {
        return saasEMSwaggerServerURL != null;
    }
}
