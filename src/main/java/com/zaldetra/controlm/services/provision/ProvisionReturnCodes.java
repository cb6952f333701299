/*
 * Holds the numeric codes attached to ProvisionException failures in the provision service, such
 * as the protocol-version check in ImageSetup.
 */
package com.zaldetra.controlm.services.provision;

/**
 * Values are plain ints and nothing here enforces uniqueness, so a new code has to be checked
 * against the existing ones.
 */
public final class ProvisionReturnCodes {
    /** Image requires a registered SaaS agent. */
    public static final int IMAGE_REQUIRES_REGISTERED_SAAS_AGENT = 19_963;

    /** SaaS agent is already installed **/
    public static final int SAAS_AGENT_ALREADY_INSTALLED = 84_461;

    /** Provision conf does not have environment AND there is no local repository **/
    public static final int ENVIRONMENT_OR_REPO_REQUIRED = 84_463;

    /** SaaS plugin installation is not supported **/
    public static final int SAAS_PLUGIN_INSTALLATION_NOT_SUPPORTED = 84_465;

    /** On-Prem agent update attempted but no local repository initialized on the agent host. **/
    public static final int AGENT_UPDATE_ONPREM_NO_LOCAL_REPO = 84_471;

    /** SaaS agent update attempted but a local repository is already initialized on the agent host. **/
    public static final int AGENT_UPDATE_SAAS_WITH_LOCAL_REPO = 84_472;

    /** communicationProtocol requested but the installed agent is older than the required version.**/
    public static final int COMMUNICATION_PROTOCOL_REQUIRES_AGENT_27 = 84_473;

    /** API not available on SaaS **/
    public static final int API_NOT_AVAILABLE_IN_SAAS = 90_001;

    /** API only available on SaaS **/
    public static final int API_ONLY_AVAILABLE_IN_SAAS = 90_002;


    /**
     * Throwing AssertionError also blocks creation through reflection, which a private constructor
     * alone would not prevent.
     */
    private ProvisionReturnCodes() {
        throw new AssertionError("ProvisionReturnCodes class should not be instantiated");
    }

}
