/*
 * Runs an agent upgrade in stages. prepare builds lists of installers for the AGENT, CM and IF
 * types from the components found on the agent. confirm shows those lists and asks the user,
 * unless the run is silent. update installs each list in type order and settles a final status.
 * Every stage records its progress in the shared installationStatus field, which returnStatus
 * turns into a numeric code. Only createInstallersForComponents fills the three type keys, so
 * prepare must succeed before confirm or update, which call get on those keys.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.EMComponentInstallationHelper;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class AgentUpdater {

	/**
	 * agentInstance selects the agent that the helpers read from, silentInstallation skips the
	 * prompt in confirm, and provider creates, locates and runs every component installer.
	 */
	public AgentUpdater(String agentInstance, boolean silentInstallation, EMComponentInstallersProvider provider) {
		this.agentInstance = agentInstance;
		this.silentInstallation = silentInstallation;
		this.provider = provider;
	}

	/**
	 * Stages that the updater passes through; toString gives the readable text shown in the debug
	 * line of each status switch.
	 */
	public enum InstallationStatus {
		NOT_STARTED("Not Started"),
		STARTED("Started"),
		FAILED_STARTED("Failed to start"),
		READ_COMPONENTS_STARTED("Reading components "),
		READ_COMPONENTS_ENDED("Ended reading components"),
		READ_COMPONENTS_FAILED("Failed reading components"),
		PREPARE_LIST_COMPONENTS_TO_UPDATE_STARTED("Preparing list of components to update"),
		PREPARE_LIST_COMPONENTS_TO_UPDATE_ENDED("Ended preparing list of components to update"),
		PREPARE_LIST_COMPONENTS_TO_UPDATE_FAILED("Fail to prepare list of components to update"),
		ASK_CONFIRMATION("Asking confirmation"),
		ASK_CONFIRMATION_SKIP("Silent installation, skipping confirmation"),
		ASK_CONFIRMATION_ENDED_ACCEPTED("Confirmed"),
		ASK_CONFIRMATION_ENDED_REJECTED("Installation aborted"),
		ASK_CONFIRMATION_FAILED("Failed to get confirmation"),
		INSTALLATION_STARTED("Starting installation"),
		INSTALLATION_ENDED("Installation completed"),
		INSTALLATION_FAILED("Installation failed"),
		NOTHING_TO_UPDATE("Nothing to update"),
		COMPLETED_SUCCESS("Completed with success"),
		FAILED_UNDEFINED("Failed"),
		MISSING_PREREQUISITES("Missing Prerequisites");

		private final String text;

		InstallationStatus(String text) {
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	private final static ProvisionLogger logger = ProvisionLogger.getLogger(AgentUpdater.class.getName());

	/**
	 * Fallback for returnStatus when a status has no entry; every current constant has one, so
	 * this applies only to a constant added without a code.
	 */
	private final int UNDEFINED_STATUS = 254;
	private InstallationStatus installationStatus = InstallationStatus.NOT_STARTED;

	/**
	 * Most stages follow a pattern: a single digit while running, that digit times ten when it
	 * ends, and plus five when it fails. For example, the confirmation stage gives 4, then 40 when
	 * accepted, 41 when skipped, 42 when rejected and 45 when it fails. NOTHING_TO_UPDATE and
	 * COMPLETED_SUCCESS both map to 0.
	 */
	private Map<InstallationStatus, Integer> installationStatusCodes = new HashMap<InstallationStatus, Integer>() {{
		put(InstallationStatus.NOT_STARTED, 1);
		put(InstallationStatus.STARTED, 10);
		put(InstallationStatus.FAILED_STARTED, 15);
		put(InstallationStatus.READ_COMPONENTS_STARTED, 2);
		put(InstallationStatus.READ_COMPONENTS_ENDED, 20);
		put(InstallationStatus.READ_COMPONENTS_FAILED, 25);
		put(InstallationStatus.PREPARE_LIST_COMPONENTS_TO_UPDATE_STARTED, 3);
		put(InstallationStatus.PREPARE_LIST_COMPONENTS_TO_UPDATE_ENDED, 30);
		put(InstallationStatus.PREPARE_LIST_COMPONENTS_TO_UPDATE_FAILED, 35);
		put(InstallationStatus.ASK_CONFIRMATION, 4);
		put(InstallationStatus.ASK_CONFIRMATION_SKIP, 41);
		put(InstallationStatus.ASK_CONFIRMATION_ENDED_ACCEPTED, 40);
		put(InstallationStatus.ASK_CONFIRMATION_ENDED_REJECTED, 42);
		put(InstallationStatus.ASK_CONFIRMATION_FAILED, 45);
		put(InstallationStatus.INSTALLATION_STARTED, 6);
		put(InstallationStatus.INSTALLATION_ENDED, 60);
		put(InstallationStatus.INSTALLATION_FAILED, 65);
		put(InstallationStatus.NOTHING_TO_UPDATE, 0);
		put(InstallationStatus.COMPLETED_SUCCESS, 0);
		put(InstallationStatus.FAILED_UNDEFINED, 255);
		put(InstallationStatus.MISSING_PREREQUISITES, 48);
	}};

	private final String agentInstance;
	/**
	 * Starts empty and is replaced as a whole by prepare with a map holding all three type keys.
	 */
	private Map<EMComponent.EMComponentType, List<EMComponentInstaller>> emComponentInstallers =
			new HashMap<EMComponent.EMComponentType, List<EMComponentInstaller>>();

	/**
	 * Compared against getCode after setS3ProductCode has rewritten the code; CM components with
	 * this code get no installer.
	 */
	private final static String EM_COMPONENT_CLI_SA_CODE = "5V3";

	private final boolean silentInstallation;
	private final EMComponentInstallersProvider provider;

	public EMComponentInstallersProvider getProvider() {
		return provider;
	}

	/**
	 * Returns false and leaves the status at PREPARE_LIST_COMPONENTS_TO_UPDATE_FAILED (code 35) on
	 * any exception; on success the status ends at PREPARE_LIST_COMPONENTS_TO_UPDATE_ENDED (code
	 * 30).
	 */
	public boolean prepare() {

		switchInstallationStatusTo(InstallationStatus.STARTED);

		// Started
		switchInstallationStatusTo(InstallationStatus.PREPARE_LIST_COMPONENTS_TO_UPDATE_STARTED);
		try {
			emComponentInstallers = createInstallersForComponents(agentInstance);
		} catch (Exception e) {
			logger.error("Failed to prepare lost of components to update", e);
			switchInstallationStatusTo(InstallationStatus.PREPARE_LIST_COMPONENTS_TO_UPDATE_FAILED);
			return false;
		}
		switchInstallationStatusTo(InstallationStatus.PREPARE_LIST_COMPONENTS_TO_UPDATE_ENDED);
		return true;
	}

	/**
	 * showComponentsToInstall can set NOTHING_TO_UPDATE, and that check must follow it. In that
	 * case this returns true without prompting, and the status keeps code 0. A silent run gives
	 * ASK_CONFIRMATION_SKIP (41). Any exception from the prompt, such as a closed input stream,
	 * gives false and ASK_CONFIRMATION_FAILED (45).
	 */
	public boolean confirm() {
		showComponentsToInstall();
		if (installationStatus.equals(InstallationStatus.NOTHING_TO_UPDATE)) {
			logger.debug("Nothing to update");
			return true;
		}
		if (silentInstallation) {
			logger.debug("Silent installation - skipping confirmation message");
			switchInstallationStatusTo(InstallationStatus.ASK_CONFIRMATION_SKIP);
			return true;
		}
		try {
			boolean confirmed = askForConfirmation();
			if (confirmed) {
				switchInstallationStatusTo(InstallationStatus.ASK_CONFIRMATION_ENDED_ACCEPTED);
			} else {
				switchInstallationStatusTo(InstallationStatus.ASK_CONFIRMATION_ENDED_REJECTED);
				logger.info("Installation was not confirmed by the user");
			}
			return confirmed;

		} catch (Exception e) {
			logger.error("ERROR: ");
			logger.error(e.getMessage());
			switchInstallationStatusTo(InstallationStatus.ASK_CONFIRMATION_FAILED);
			return false;
		}
	}

	/**
	 * Only "n" in either case rejects. An empty line or any other text, such as "no", counts as
	 * acceptance, which matches the [y] default shown. Closing the Scanner also closes System.in,
	 * so the process can read the console only once this way.
	 */
	public boolean askForConfirmation() throws IOException {
		boolean result;
		System.out.println("Do you confirm? n/[y]: ");

		Scanner sc = new Scanner(System.in);
		String choice = sc.nextLine();

		result = false;
		logger.debug("User has entered : {}", choice);
		if ("n".equalsIgnoreCase(choice)) {
			logger.debug("Installation rejected");
			result = false;
		} else {
			logger.debug("Installation accepted");
			result = true;
		}
		sc.close();
		return result;
	}

	/**
	 * Numbering runs on across the three lists. With one agent installer and two CM installers,
	 * the agent is 1, the CMs are 2 and 3, and the first IF would be 4.
	 */
	private void showComponentsToInstall() {

		if (emComponentInstallers.get(EMComponent.EMComponentType.AGENT).isEmpty() &&
				emComponentInstallers.get(EMComponent.EMComponentType.CM).isEmpty() &&
				emComponentInstallers.get(EMComponent.EMComponentType.IF).isEmpty()
		) {

			logger.info("All components are already up-to-date");
			logger.info("Nothing to do");

			switchInstallationStatusTo(InstallationStatus.NOTHING_TO_UPDATE);
			return;
		}

		logger.info("You are going to upgrade the following components:");

		int componentNumber = 1;
		componentNumber = printComponentToInstall(componentNumber, emComponentInstallers.get(EMComponent.EMComponentType.AGENT));
		componentNumber = printComponentToInstall(componentNumber, emComponentInstallers.get(EMComponent.EMComponentType.CM));
		printComponentToInstall(componentNumber, emComponentInstallers.get(EMComponent.EMComponentType.IF));
	}

	/**
	 * Writes each line both to standard output and to the debug log, then returns the next unused
	 * number so the caller can continue the sequence.
	 */
	private int printComponentToInstall(int componentNumber, List<EMComponentInstaller> emComponentInstallers) {
		for (EMComponentInstaller installer : emComponentInstallers) {
			System.out.printf("%d. %-15s from version %s to %s\n",
					componentNumber,
					installer.getComponent().getName(),
					installer.getComponent().getVersion(),
					installer.getTargetVersion());
			logger.debug(String.format("%d. %-15s from version %s to %s\n",
					componentNumber,
					installer.getComponent().getName(),
					installer.getComponent().getVersion(),
					installer.getTargetVersion()));
			componentNumber++;
		}
		return componentNumber;
	}

	/**
	 * Agents are handled first, then CMs, then IFs. An exception from install stops all later
	 * components. An installer whose component is not older than its target is only marked
	 * installed.
	 */
	public void update_all_components() throws Exception {

		// Update agent first
		for (EMComponentInstaller emComponentInstaller : emComponentInstallers.get(EMComponent.EMComponentType.AGENT)) {
			// Install only if older than the target version
			if (emComponentInstaller.getComponent().getVersion().isInferiorTo(emComponentInstaller.getTargetVersion())) {
				// Get installer fileName
				String installerFileName = getProductFromDownloadLocation(emComponentInstaller);
				// Install
				install(installerFileName, emComponentInstaller);
			} else {
				// Marked installed without running anything, because the version is already at or
				// past the target.
				emComponentInstaller.setInstalled(true);
				// Skip
				logger.debug("Skipping installation of {}, already up-to-date", emComponentInstaller.getComponent());
			}
		}

		// Then upgrade EM components
		for (EMComponentInstaller emComponentInstaller : emComponentInstallers.get(EMComponent.EMComponentType.CM)) {

			// No separator is added here, unlike in getInstalledVersionsTxt, so the helper's path
			// must already end with one.
			String installedVersionsTxtFile = AgentHelper.getAgentInstalledVersionPath(agentInstance) + getInstalledVersionsFileName();
			String code = emComponentInstaller.getComponent().getShortCode();

			// get latest component with the corresponding code in installed-versions.txt
			logger.debug("Getting latest component with code {} in {}", code, installedVersionsTxtFile);
			// Replaces the component with the newest entry for this short code read now from the
			// file, so the version check reflects the file as it stands after the agent step.
			emComponentInstaller.setComponent(EMComponentInstallationHelper.getLatestInstalledComponentWithCode(installedVersionsTxtFile, code));

			if (emComponentInstaller.getComponent().getVersion().isInferiorTo(emComponentInstaller.getTargetVersion())) {

				// Get installer fileName
				String product = getProductFromDownloadLocation(emComponentInstaller);

				// Set product code into translation map
				logger.debug("Setting product code to {}", code);
				// The product code is set just before install for each CM, so each installation
				// sees its own code.
				TranslationMap.inst().setProductCode(code);

				// run the installation
				install(product, emComponentInstaller);
			} else {
				emComponentInstaller.setInstalled(true);
				// Skip
				logger.debug("Skipping installation of {}, already up-to-date", emComponentInstaller.getComponent());
			}

			// Verify that the right version of the component is shown in installed-versions.txt
			logger.debug("Verifying that component {} with target version {} is appearing in installed-versions.txt", emComponentInstaller.getComponent().getFullName(), emComponentInstaller.getTargetVersion());
			// Re-reads the file after the install or skip, so the check sees what the installation
			// wrote.
			EMComponent c = EMComponentInstallationHelper.getLatestInstalledComponentWithCode(installedVersionsTxtFile, code);
			// Only an exact match passes. If the target is 9.0.2 and the file shows 9.0.1 or
			// 9.0.3, the installer is marked FAILED and the exception stops the remaining CMs and
			// every IF.
			if (emComponentInstaller.getTargetVersion().equals(c.getVersion())) {
				logger.debug("Component {} with target version {} appears on installed-versions.txt with the same version {}", emComponentInstaller.getComponent().getFullName(), emComponentInstaller.getTargetVersion(), c.getVersion());
				emComponentInstaller.setInstallationStatus(EMComponentInstaller.InstallationStatus.SUCCESS);
			} else {
				logger.error("Component {} with target version {} appears on installed-versions.txt with a different version: {}. Installation of this component was not successful", emComponentInstaller.getComponent().getFullName(), emComponentInstaller.getTargetVersion(), c.getVersion());

				emComponentInstaller.setInstalled(false);
				emComponentInstaller.setInstallationStatus(EMComponentInstaller.InstallationStatus.FAILED);
				throw new ProvisionException("Installation of component " + emComponentInstaller.getComponent().getFullName() + " failed", 1);
			}
		} // FOR CM

		// once all CMs are installed, restart the plugins on the EM
		if (emComponentInstallers.get(EMComponent.EMComponentType.CM).size() > 0) {
			try {
				AgentHelper.announceCMs();
			} catch (ProvisionException e) {
				logger.warn("Refreshing the plugins at the server failed. Start the Control-M/Agent or run ctmaggetcm again manually.");
			}
		}

		// then update IFs
		for (EMComponentInstaller emComponentInstaller : emComponentInstallers.get(EMComponent.EMComponentType.IF)) {
			// Unlike CMs, IFs get no check against the installed-versions file afterwards, so
			// their final state depends only on what provider.install records.
			if (emComponentInstaller.getComponent().getVersion().isInferiorTo(emComponentInstaller.getTargetVersion())) {
				// Get installer fileName
				String product = getProductFromDownloadLocation(emComponentInstaller);
				// Install
				install(product, emComponentInstaller);
			} else {
				emComponentInstaller.setInstalled(true);
				// Skip
				logger.debug("Skipping installation of {}, already up-to-date", emComponentInstaller.getComponent());
			}
		}
	}

	private void install(String product, EMComponentInstaller emComponentInstaller) throws Exception {
		provider.install(product, emComponentInstaller);
	}

	private String getProductFromDownloadLocation(EMComponentInstaller emComponentInstaller) {
		return provider.getProductFromDownloadLocation(emComponentInstaller);
	}

	/**
	 * Exceptions from update_all_components are logged, not rethrown. The final status is
	 * INSTALLATION_FAILED if such an exception occurred or any installer is marked FAILED.
	 */
	public void update() throws Exception {

		switchInstallationStatusTo(InstallationStatus.INSTALLATION_STARTED);
		boolean failed = false;
		try {
			update_all_components();
		} catch (Exception e) {
			logger.debug("An error occurred during the installation process: {}, stack:{}", e.getMessage(), e.getStackTrace());
			logger.error(e.getMessage());
			failed = true;
		} finally {
			// INSTALLATION_ENDED is set even after an exception, then replaced below by either
			// INSTALLATION_FAILED (65) or COMPLETED_SUCCESS (0).
			switchInstallationStatusTo(InstallationStatus.INSTALLATION_ENDED);

			// installation summary
			showSummary();
			// An exception or any FAILED installer overrides the status to INSTALLATION_FAILED.
			// Otherwise the status becomes COMPLETED_SUCCESS.
			if (failed || hasAnythingFailed()) {
				// if one of the installers failed -> override installation status to failed
				switchInstallationStatusTo(InstallationStatus.INSTALLATION_FAILED);
			} else if (installationStatus == InstallationStatus.INSTALLATION_ENDED) {
				// no component failed and installation status is ok -> set it to completed
				switchInstallationStatusTo(InstallationStatus.COMPLETED_SUCCESS);
			}
		}
	}

	/**
	 * Checks AGENT, then CM, then IF, and stops at the first list that holds a FAILED installer.
	 */
	private boolean hasAnythingFailed() {

		boolean hasFailed;

		hasFailed = hasAnythingFailed(emComponentInstallers.get(EMComponent.EMComponentType.AGENT));
		if (!hasFailed) hasFailed = hasAnythingFailed(emComponentInstallers.get(EMComponent.EMComponentType.CM));
		if (!hasFailed) hasFailed = hasAnythingFailed(emComponentInstallers.get(EMComponent.EMComponentType.IF));
		return hasFailed;
	}

	/**
	 * Stops iterating at the first FAILED entry; an empty list gives false.
	 */
	private boolean hasAnythingFailed(List<EMComponentInstaller> emComponentInstallers) {

		boolean hasFailed = false;

		Iterator<EMComponentInstaller> it = emComponentInstallers.iterator();
		while (!hasFailed && it.hasNext()) {
			if (it.next().getInstallationStatus().equals(EMComponentInstaller.InstallationStatus.FAILED)) {
				hasFailed = true;
			}
		}
		return hasFailed;
	}

	private void showSummary() {

		// Summary
		logger.info("Agent update summary:");

		printComponentSummary(emComponentInstallers.get(EMComponent.EMComponentType.AGENT));
		printComponentSummary(emComponentInstallers.get(EMComponent.EMComponentType.CM));
		printComponentSummary(emComponentInstallers.get(EMComponent.EMComponentType.IF));
	}

	private void printComponentSummary(List<EMComponentInstaller> emComponentInstallers) {

		for (EMComponentInstaller emComponentInstaller : emComponentInstallers) {

			// Lists every installer, including skipped ones, with the status text of its own
			// installer status.
			logger.info(String.format("%s updated \t\t %s to %s - %s\n",
					emComponentInstaller.getComponent().getName(),
					emComponentInstaller.getComponent().getVersion(),
					emComponentInstaller.getTargetVersion(),
					emComponentInstaller.getInstallationStatus().status
					));
		}
	}

	public InstallationStatus getInstallationStatus() {
		return installationStatus;
	}

	// return status code according installation status
	public int returnStatus() {
		// Maps the current stage to its code; after a rejected confirmation, for example, this
		// returns 42.
		return installationStatusCodes.getOrDefault(installationStatus, UNDEFINED_STATUS);
	}

	/**
	 * No transition is checked, so any status may follow any other; the callers' order alone
	 * defines the stages.
	 */
	public void switchInstallationStatusTo(InstallationStatus nextStatus) {
		logger.debug("Switching installation status {} -> {}", installationStatus, nextStatus);
		installationStatus = nextStatus;
	}

	private static String getInstalledVersionsFileName() {
		return "installed-versions.txt";
	}

	/**
	 * On Windows the directory comes from the registry entry for agentInstance. Elsewhere it comes
	 * from a fixed "KAI" lookup, and agentInstance is not used. The file name is then joined with
	 * the platform separator.
	 */
	public String getInstalledVersionsTxt(String agentInstance) throws ProvisionException {
		String installedVersionsPath = null;
		if (OsHelper.isWindows()) {
			installedVersionsPath = AgentHelper.getAgentPathFromRegistry(agentInstance);
		} else {
			installedVersionsPath = AgentHelper.getInstalledVersionPath("KAI");
		}
		String installedVersionsFile = installedVersionsPath + File.separator + getInstalledVersionsFileName();
		logger.debug("installed-version path:{}", installedVersionsFile);
		return installedVersionsFile;
	}

	List<EMComponent> getIntegrationFactoryInstalledComponents(String agentInstance) throws ProvisionException, IOException {
		return EMComponentInstallationHelper.getIntegrationFactoryComponents(agentInstance);
	}

	/**
	 * Errors in the installed-versions file propagate. A failure listing IF components is logged
	 * at debug level only, and the file's components are still returned. addAll changes the list
	 * returned by the helper, so that list must be modifiable.
	 */
	public List<EMComponent> getAllInstalledComponents(String agentInstance, boolean includeIF) throws ProvisionException {
		// Parse installed-version.txt
		String installationFile = getInstalledVersionsTxt(agentInstance);
		logger.debug("Installation file is {}", installationFile);
		List<EMComponent> allInstalledComponents = EMComponentInstallationHelper.getComponentsFromInstalledVersionFile(installationFile);
		// Add to the list the IFs
		if (includeIF) {
			try {
				List<EMComponent> ifInstalledComponents = getIntegrationFactoryInstalledComponents(agentInstance);
				allInstalledComponents.addAll(ifInstalledComponents);
			} catch (Exception e) {
				logger.debug(e.getMessage());
			}
		}
		return allInstalledComponents;
	}

	/**
	 * Filters the installed components by type, keeps one component per short code, and asks the
	 * provider for an installer for each. Only installers whose target is newer than the installed
	 * version are added to their type's list. A component whose installer cannot be created is
	 * logged as a warning and skipped. The lists follow HashMap iteration order, not file order.
	 */
	public Map<EMComponent.EMComponentType, List<EMComponentInstaller>> createInstallersForComponents(String agentInstance)
			throws ProvisionException
	{
		// construct list of components as listed in installed-versions.txt
		List<EMComponent> allInstalledComponents = getAllInstalledComponents(agentInstance, true);

		// Create Installer per component identified by shortcode along with the latest version found
		Map<String, EMComponent> validComponentsMap = new HashMap<>();

		Map<EMComponent.EMComponentType, List<EMComponentInstaller>> installers = new HashMap<>();
		installers.put(EMComponent.EMComponentType.AGENT, new ArrayList<EMComponentInstaller>());
		installers.put(EMComponent.EMComponentType.CM, new ArrayList<EMComponentInstaller>());
		installers.put(EMComponent.EMComponentType.IF, new ArrayList<EMComponentInstaller>());

		logger.debug("Creating Installer For Components");
		for (EMComponent emComponent : allInstalledComponents) {
			// Rewrites each component's code before the type filter, so the CLI exclusion compares
			// against the rewritten code.
			setS3ProductCode(emComponent);

			logger.debug("Component {} ", emComponent);
			// Keeps every AGENT and IF component and every CM component except the one matching
			// EM_COMPONENT_CLI_SA_CODE; components of any other type are skipped.
			if (!(emComponent.getComponentType() == EMComponent.EMComponentType.AGENT ||
					(emComponent.getComponentType() == EMComponent.EMComponentType.CM && !emComponent.getCode().equals(EM_COMPONENT_CLI_SA_CODE)) ||
					(emComponent.getComponentType() == EMComponent.EMComponentType.IF))) {
				logger.debug("Ignoring component {}", emComponent);
				continue;
			}

			String code = emComponent.getShortCode();
			logger.debug("Processing {} ", code);
			// Check if there is already a component with that code and if so only keep the latest one
			if (validComponentsMap.containsKey(code)) {
				// A later entry replaces a kept one only when it is strictly newer. Given 9.0.1
				// and then 9.0.2 for one code, 9.0.2 is kept; for equal versions the first one
				// seen stays.
				if (validComponentsMap.get(code).getVersion().isInferiorTo(emComponent.getVersion())) {
					validComponentsMap.put(code, emComponent);
				}
			} else {
				// Store new component
				validComponentsMap.put(code, emComponent);
			}
		}

		for (EMComponent emComponent : validComponentsMap.values()) {
			try {
				logger.debug("Component {}", emComponent);
				EMComponentInstaller installer = provider.createComponentInstaller(emComponent);
				installer.setAgentInstance(agentInstance);

				logger.debug("Installer {}", installer);
				// A component already at its target gets no installer. If every list ends up
				// empty, confirm reports NOTHING_TO_UPDATE.
				if (installer.getTargetVersion().isSuperiorTo(installer.getComponent().getVersion())) {
					installers.get(emComponent.getComponentType()).add(installer);
				} else {
					logger.debug("Skipping adding installer {}", installer);
				}
			} catch (Exception e) {
				logger.warn("The Component {} was not found ", emComponent);
			}
		}
		return installers;
	}

	/**
	 * get the product code to be used by the S3 delivery mode to get the installer
	 *
	 * @return the s3 code
	 */
	public static String getS3ProductCode(String originalCode) {
		return DeliveryModeAbstract.inst().getInstallerCode(originalCode);
	}

	/**
	 * Overwrites the component's code with the value that DeliveryModeAbstract maps from its short
	 * code.
	 */
	public static void setS3ProductCode(EMComponent emComponent) {
		String s3ProductCode = getS3ProductCode(emComponent.getShortCode());
		emComponent.setCode(s3ProductCode);
		logger.debug("set '{}' code to '{}'", emComponent.getShortCode(), emComponent.getCode());
	}
}
