/*
 * Parses one key=level token into a logger key and a level, rejecting unknown levels, and debug or
 * trace for root.
 */
package com.zaldetra.controlm.tools.loglevelsetter;

import java.util.Arrays;

public class LogLevelDefinition {
    public String logPackage;
    public String level;

    private static final String[] debugLevelAcceptableOptions =
            {
                    "error",
                    "warn",
                    "info",
                    "debug",
                    "trace",
                    "default",
            };

    /**
     * Without an equals sign the key defaults to server, so debug becomes server/debug, while
     * a=b=c throws. Because split drops trailing empty strings, debug= also becomes server/debug,
     * whereas =debug yields an empty key. The key itself is not checked here.
     */
    public LogLevelDefinition(String s) {
        String[] parts = s.split("=");

        if (parts.length > 2) {
            throw new IllegalArgumentException("Cannot parse input string: '" + s + "'");
        }

        if (parts.length == 1) {
            this.logPackage = "server";
            this.level = parts[0];
        } else {
            this.logPackage = parts[0];
            this.level = parts[1];
        }

        // Case-insensitive, so DEBUG and Debug are accepted.
        boolean isValid = Arrays.stream(debugLevelAcceptableOptions).anyMatch(opt -> opt.equalsIgnoreCase(level));
        if (!isValid) {
            throw new IllegalArgumentException("'" + level + "' is not a valid log level. Acceptable options: " + String.join(", ", debugLevelAcceptableOptions));
        }

        // The key is compared case-sensitively, so only a lowercase root is restricted.
        if ("root".equals(logPackage) && ("debug".equalsIgnoreCase(this.level) || "trace".equalsIgnoreCase(this.level))) {
            throw new IllegalArgumentException("'" + level + "' is not a valid log level for root logger. Acceptable options: \"error\", \"warn\", \"info\", \"default\"");
        }
    }

    public String getLevel() {
        return level;
    }

    public String getLogPackage() {
        return logPackage;
    }
}
