/*
 * Holds a current value next to the value it was created with.
 */
package com.zaldetra.controlm.tools.loglevelsetter;

/**
 * A log level value that remembers the default it started with.
 */
public class DefaultOption {
    private final String defaultValue;
    private String value;

    public DefaultOption(String defaultValue) {
        this.defaultValue = defaultValue;
        this.value = defaultValue;
    }

    public String value() {
        return value;
    }

    /**
     * Changes only the current value; getDefault keeps returning the constructor argument.
     */
    public void setValue(String value) {
        this.value = value;
    }

    public String getDefault() {
        return defaultValue;
    }
}
