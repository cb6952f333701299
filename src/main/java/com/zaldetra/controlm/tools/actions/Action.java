/*
 * Contract for a single operation: invoke runs it and may throw any exception.
 */
package com.zaldetra.controlm.tools.actions;

public interface Action {
    void invoke() throws Exception;
}
