/*
 * Configures an already-installed Control-M agent image and registers it, either with a SaaS
 * environment by token (saasSetup) or with a specific Control-M Server (setup). Both paths first
 * check that an agent is installed and throw a ProvisionException with code 13 otherwise. They
 * then write agent settings through AgentHelper and Ctmcfg, cycle the agent so it picks them up,
 * register it, and finally announce its control modules. In setup, the advanced parameters drive
 * protocol validation, the agent-to-server port, whether TCP or HTTPS port keys are written, the
 * primary and authorized server hosts, and the connection initiator; a null parameter object means
 * every default applies.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.deliveryMode.SaasDeliveryMode;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.entity.AgentState;
import com.zaldetra.controlm.services.provision.entity.CommunicationProtocolEnum;
import com.zaldetra.controlm.services.provision.entity.ConnectionInitiatorEnum;
import com.zaldetra.controlm.services.provision.exception.ApiException;
import com.zaldetra.controlm.services.provision.exception.ExceptionHelper;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.AgentVersionHelper;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import io.swagger.model.CtmDetails;
import io.swagger.model.ProvisionAdvanceParameters;

class ImageSetup {

    private static final ProvisionLogger log = ProvisionLogger.getLogger(ImageSetup.class.getName());
    private static final String PRE_DEFINED_PRIMARY_CTM = "BMC-APPDEV-SAMPLE";
    /**
     * Agent-to-server port used when HTTPS is requested without an explicit serverPort in the
     * advanced parameters.
     */
    static final int DEFAULT_AGENT_TO_SERVER_HTTPS_PORT = 11443;

    /**
     * Returns 0 on success and reports every failure as an exception. The token is fetched before
     * anything is changed, so a failed lookup leaves the agent's name and state untouched.
     */
    int saasSetup(String agentTag, String agentName) throws Exception {
        // Because && binds tighter than ||, the check on Windows is for a SaaS delivery mode
        // entry, and on other systems it is for the default agent installation.
        if (OsHelper.isWindows() && !AgentHelper.isAgentDeliveryModeExist(SaasDeliveryMode.class.getName())
                || !OsHelper.isWindows() && !AgentHelper.isDefaultAgentInstalled()) {
            log.debug("SaaS agent does not exist");
            throw new ProvisionException(
                    "No Image exist to setup"
                            + "\nYou first need to provision an image, using \"ctm provision image <image>\"",
                    13);
        }
        String agentToken = DeliveryModeAbstract.inst().getAgentToken(agentTag);
        log.info("setting agent name to: {}", agentName);
        AgentHelper.setAgentLogicalName(agentName);

        log.info("agent configuration ended.");

        log.info("shutting down the agent before adding it to the system");
        // The agent is stopped before registration and started only after registerSaasAgent
        // returns, so it comes up after registration; if registration throws, the agent stays
        // stopped.
        AgentHelper.setAgentStateTo(AgentState.STOP);

        log.info("adding the agent to the system");
        AgentHelper.registerSaasAgent(agentToken);
        log.info("agent setup completed successfully, starting agent");
        AgentHelper.setAgentStateTo(AgentState.START);
        log.info("update the agent's control modules definition");
        // Runs last, after the agent has been started.
        AgentHelper.announceCMs();

        return 0;
    }

    /**
     * Order matters: the install check, protocol validation and port lookup can all throw, and
     * they run before any configuration is written. Configuration is then written, the agent is
     * restarted to apply it, and only then is it added to the server. server2agentPort is written
     * exactly as given and is not validated here.
     */
    int setup(CtmDetails ctm, String agentName, String server2agentPort, ProvisionAdvanceParameters addAgentParams)
            throws Exception {
        log.debug("check if default agent installed");
        if (!AgentHelper.isDefaultAgentInstalled()) {
            throw new ProvisionException(
                    "No Image exist to setup"
                            + "\nYou first need to provision an image, using \"ctm provision image <image>\"",
                    13);
        }

        // Fails early with COMMUNICATION_PROTOCOL_REQUIRES_AGENT_27 when a protocol is requested
        // on an agent older than MIN_COMMUNICATION_PROTOCOL_VERSION.
        validateCommunicationProtocolSupported(addAgentParams);

        String agentToServer = decideAgentToServerPort(ctm.getName(), addAgentParams);

        // With HTTPS, the same two port values are written later to the HTTPS keys instead of the
        // TCP keys.
        if (shouldSetTcpPorts(addAgentParams)) {
            log.info("setting server to agent port: {}", server2agentPort);
            AgentHelper.setServerToAgentPort(server2agentPort);
            log.info("setting agent to server port: {}", agentToServer);
            AgentHelper.setAgentToServerPort(agentToServer);
        } else {
            log.info("HTTPS protocol: skipping TCP ports AGENT_TO_SERVER_PORT and SERVER_TO_AGENT_PORT");
        }

        log.info("setting agent name (alias): {}", agentName);

        AgentHelper.setAgentLogicalName(agentName);
        String ctm2Authorized;

        log.debug("setting primary ctm NAME for ctm host:{}", ctm.getHost());
        // check if the advanced configuration file overrides the server name
        if (addAgentParams != null && addAgentParams.getServerHostName() != null) {
            log.debug("server name was set by the user using advanced configuration file. server={}",
                    addAgentParams.getServerHostName());
            // A user-supplied server host replaces both topology values, and null is passed as the
            // name. The returned value feeds the authorized-host computation below.
            ctm2Authorized = AgentHelper.setPrimaryCtm(null, addAgentParams.getServerHostName());
        } else {
            log.debug("server name was set topology, (may be override by system parameter)");
            ctm2Authorized = AgentHelper.setPrimaryCtm(ctm.getName(), ctm.getHost());
        }

        log.info("setting authorized Control-M Server host {}", ctm2Authorized);

        String secondaryHost = null;

        if (addAgentParams != null && addAgentParams.getSecondaryServerHostName() != null) {
            log.info("secondary server host name was set by the user using advanced configuration file: {}",
                    addAgentParams.getSecondaryServerHostName());

            secondaryHost = addAgentParams.getSecondaryServerHostName();
        }

        // Combines the primary-server result, the server name and the optional secondary host into
        // the single value stored as AUTHORIZED_CTM_HOST.
        String authorizedCtmHost = AgentHelper.parseAuthorizedCtmHost(ctm2Authorized, ctm.getName(), secondaryHost);

        Ctmcfg.AUTHORIZED_CTM_HOST.setValue(authorizedCtmHost);

        // Transient is kept only for a server not named workbench (case-insensitive) that has no
        // initiator or has BothAllowed. Any other initiator, or a workbench server, sets a
        // persistent connection, and it is always ServerToAgent. For example, a server named prod
        // with an explicit initiator other than BothAllowed still gets ServerToAgent.
        if (!"workbench".equalsIgnoreCase(ctm.getName())
                && (addAgentParams == null || addAgentParams.getConnectionInitiator() == null
                || ConnectionInitiatorEnum.BothAllowed.equals(addAgentParams.getConnectionInitiator()))) {
            log.info("agent communication type is transient");
        } else {
            log.info("setting agent communication type to persistent");

            AgentHelper.setPersistentConnection(ConnectionInitiatorEnum.ServerToAgent);
        }

        // Set communication protocol (TCP/HTTPS) if specified
        if (addAgentParams != null && addAgentParams.getCommunicationProtocol() != null
                && !addAgentParams.getCommunicationProtocol().isEmpty()) {
            log.info("setting agent communication protocol to {}", addAgentParams.getCommunicationProtocol());
            // The protocol string is stored as given. The HTTPS branch below and shouldSetTcpPorts
            // compare it case-sensitively against the enum name, so "https" would be written to
            // COMMOPT while the TCP ports get set and no HTTPS ports are written.
            Ctmcfg.COMMOPT.setValue(addAgentParams.getCommunicationProtocol());

            if (CommunicationProtocolEnum.HTTPS.name().equals(addAgentParams.getCommunicationProtocol())) {
                log.info("setting agent https ports, agent to server: {}, server to agent: {}",
                        agentToServer, server2agentPort);
                Ctmcfg.HTTPS_AGENT_TO_SERVER.setValue(agentToServer);
                Ctmcfg.HTTPS_SERVER_TO_AGENT.setValue(server2agentPort);
            }
        }

        log.info("agent configuration ended. restarting agent");
        // The restart applies everything written above before the agent is added to the server
        // with the same port values.
        AgentHelper.setAgentStateTo(AgentState.RESTART);
        log.info("adding newly active agent to Control-M Server");
        AgentHelper.addNewAgentToCtm(ctm, agentName, server2agentPort, agentToServer, addAgentParams);
        log.info("agent setup completed successfully");
        log.info("update the agent's control modules definition");
        AgentHelper.announceCMs();
        return 0;
    }

    /**
     * Nothing is checked when no protocol is given, so agents older than the minimum version still
     * provision with default settings.
     */
    private void validateCommunicationProtocolSupported(ProvisionAdvanceParameters addAgentParams)
            throws ProvisionException {
        if (addAgentParams == null || addAgentParams.getCommunicationProtocol() == null
                || addAgentParams.getCommunicationProtocol().isEmpty()) {
            return;
        }
        // Reads the version of the agent instance selected on the command line.
        EMComponentVersion installed = AgentVersionHelper.getInstalledAgentVersion(
                CliOptionsDescriptor.inst().getAgentInstance());
        if (!installed.isAtLeast(AgentVersionHelper.MIN_COMMUNICATION_PROTOCOL_VERSION)) {
            throw new ProvisionException(
                    String.format("communicationProtocol '%s' requires Control-M/Agent %s or later, "
                                + "the installed agent version is %s",
                            addAgentParams.getCommunicationProtocol(),
                            AgentVersionHelper.MIN_COMMUNICATION_PROTOCOL_VERSION,
                            installed),
                    ProvisionReturnCodes.COMMUNICATION_PROTOCOL_REQUIRES_AGENT_27);
        }
    }

    /**
     * Resolution order is the explicit serverPort, then the HTTPS default, then the server's
     * CTMS_PORT_NUM property. Any exception inside the try is replaced by one ApiException with a
     * generic message, including the ProvisionException thrown for a null property, so callers
     * never see the original cause or code.
     */
    private String decideAgentToServerPort(String serverName, ProvisionAdvanceParameters advancedConfParams)
            throws ApiException {
        String agentToServer;
        try {
            // Check if advanced configuration file defines the port
            agentToServer = resolveAgentToServerPortFromAdvanceConfig(advancedConfParams);

            if (agentToServer != null) {
                return agentToServer;
            }

            log.debug("trying to get server system property CTMS_PORT_NUM (agent2server port)");
            // Querying the server can be refused by role-based permissions, and a null result is
            // treated as that case.
            agentToServer = CtmCli.getCtmProperty(serverName, "CTMS_PORT_NUM");
            if (agentToServer != null) {
                log.debug("using port from server system property CTMS_PORT_NUM. port:{}", agentToServer);
            } else {
                log.debug("Unauthorized user cannot get agentToServer from server (RBA permission restrictions)");
                throw new ProvisionException("Unauthorized action", 403);
            }
        } catch (Exception e) {
            log.error("can't get agent to server port, may be a RBA authorization issue");
            throw ExceptionHelper.getApiException("error getting server listening port");
        }
        return agentToServer;
    }

    /**
     * Returns null when neither source applies, which tells the caller to query the server.
     * Example: serverPort 7005 with protocol HTTPS gives "7005"; no serverPort with protocol HTTPS
     * gives "11443"; no serverPort with protocol TCP gives null.
     */
    String resolveAgentToServerPortFromAdvanceConfig(ProvisionAdvanceParameters advancedConfParams) {
        if (advancedConfParams != null && advancedConfParams.getServerPort() != null) {
            String port = advancedConfParams.getServerPort().toString();

            log.debug("using port from advanced configuration file. port:{}", port);

            return port;
        }

        // Default agent to server port for HTTPS communication
        if (advancedConfParams != null && CommunicationProtocolEnum.HTTPS.name()
                .equals(advancedConfParams.getCommunicationProtocol())) {
            String port = String.valueOf(DEFAULT_AGENT_TO_SERVER_HTTPS_PORT);
            log.debug("using default HTTPS agent to server port: {}", port);
            return port;
        }
        return null;
    }

    /**
     * True when the parameters are null or the protocol is anything other than the exact string
     * HTTPS, including null or empty.
     */
    boolean shouldSetTcpPorts(ProvisionAdvanceParameters advanceParams) {
        return advanceParams == null
                || !CommunicationProtocolEnum.HTTPS.name().equals(advanceParams.getCommunicationProtocol());
    }


}
