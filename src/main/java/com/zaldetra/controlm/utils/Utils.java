/*
 * Finds EM_HOME, preferring the JVM system property over the environment variable; the result is
 * null when neither is set.
 */
package com.zaldetra.controlm.utils;

public class Utils {

    /**
     * EM_HOME as a JVM system property, else as an environment variable.
     */
    public static String getEmHome() {
        String emHome = System.getProperty("EM_HOME");
        return emHome != null ? emHome : System.getenv("EM_HOME");
    }
}
