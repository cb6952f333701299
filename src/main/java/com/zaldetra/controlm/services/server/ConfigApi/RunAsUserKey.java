/*
 * Mutable holder of a run-as user's name and the agent it runs on, set through setters.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

/**
 * Identifies a run-as user: the user name and the agent it runs on.
 */
public class RunAsUserKey {
    private String userName;
    private String agent;

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAgent(String agent) {
        this.agent = agent;
    }
}
