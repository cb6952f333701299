package com.zaldetra.controlm.services.provision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaldetra.controlm.services.provision.helpers.S3RepoForSaaSHelper;

import stubs.ArtifactStore;
import stubs.RestApiServer;

/**
 * The SaaS jobs and the agent update, each run as the user runs the command (its own JVM), against
 * the artifact store stand-in (tenant "acme", laid out by stubs/agent/make-saas-store.sh) and the
 * REST API stand-in in SaaS mode (environment "saas" with an API key).
 */
class SaasJobsTest {

	@TempDir
	Path dir;
	Path home;
	ArtifactStore store;
	RestApiServer server;

	@BeforeEach
	void setUp() throws Exception {
		home = Files.createDirectories(dir.resolve("home"));
		// make-saas-store.sh fills dir/store, the folder that ArtifactStore is then started over.
		place("9.0.21.200");
		store = ArtifactStore.start(0, dir.resolve("store").toFile());
		server = RestApiServer.start(0, Files.createDirectories(dir.resolve("repo")).toFile());
		server.saasTenant = "acme";
		server.saasStore = store.url();
		// Reuses the on-prem writer with a "token" field, so the encrypted secret is the API key.
		OnPremAgentJobsTest.writeEnvironment(home, "saas", server.url(), "\"token\"", "api-key");
	}

	@AfterEach
	void tearDown() {
		server.stop();
		store.stop();
	}

	private void place(String version) throws Exception {
		Process p = new ProcessBuilder(Path.of("stubs/agent/make-saas-store.sh").toAbsolutePath().toString(),
				dir.resolve("store").toString(), "acme", version).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		assertEquals(0, p.waitFor());
	}

	/** Runs the command with -environment saas (and -isSaasFromStatusRequest true, as the ctm CLI passes it); input goes to stdin. */
	private int run(String input, boolean javaHome, String action, String... more) throws Exception {
		// Every run carries -cert 0, -port BMC-NULL and -environment saas; -name gets BMC-NULL
		// only when the caller gives none.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ProvisioningMainUsingDescriptor.class.getName(),
				"-action", action, "-cert", "0", "-port", "BMC-NULL", "-environment", "saas", "-isSaasFromStatusRequest", "true"));
		cmd.addAll(List.of(more));
		if (!cmd.contains("-name")) {
			cmd.addAll(List.of("-name", "BMC-NULL"));
		}
		// The input is written to a file and redirected as stdin, so an empty string gives the
		// child end of input at once.
		File in = dir.resolve("stdin").toFile();
		Files.writeString(in.toPath(), input);
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectInput(in)
				.redirectOutput(dir.resolve(action + ".out").toFile());
		pb.environment().put("HOME", home.toString());
		pb.environment().put("SHELL", "/bin/bash");
		// The environment variable named by S3RepoForSaaSHelper.ENDPOINT_SETTING carries the store
		// URL to the child.
		pb.environment().put(S3RepoForSaaSHelper.ENDPOINT_SETTING, store.url());
		// Inherited CONTROLM, IS_SAAS and BMC_INST_JAVA_HOME are removed, and BMC_INST_JAVA_HOME
		// is put back only when javaHome is true, which lets the update test run once without it.
		pb.environment().keySet().removeAll(List.of("CONTROLM", "IS_SAAS", "BMC_INST_JAVA_HOME"));
		if (javaHome) {
			pb.environment().put("BMC_INST_JAVA_HOME", System.getProperty("java.home"));
		}
		return pb.start().waitFor();
	}

	private int run(String action, String... more) throws Exception {
		// Shorthand for the common case: empty stdin, with BMC_INST_JAVA_HOME set.
		return run("", true, action, more);
	}

	private String file(String path) throws Exception {
		return Files.readString(home.resolve(path));
	}

	@Test
	void saasImageInstallsTheStoresAgent() throws Exception {
		// An image name the store lacks ends with 332 % 256 = 76. The image alone writes no
		// SAASCONF.dat; that file appears only with setup.
		assertEquals(332 % 256, run("saas_image", "-image", "Nope.Linux"));
		assertEquals(0, run("saas_image", "-image", "Agent.Linux"));
		assertTrue(file("installed-versions.txt").contains("DRKAI.9.0.21.200"));
		assertTrue(file("ctm/data/CONFIG.dat").contains("INSTALL_CATEGORY NEW"));
		assertFalse(Files.exists(home.resolve("ctm/data/SAASCONF.dat")));
	}

	@Test
	void saasSetupRegistersTheAgentWithItsTag() throws Exception {
		// saas_setup before any image exits 13; after the image, it registers ag-s on IN01 with
		// the tag from -agent_tag.
		assertEquals(13, run("saas_setup", "-agent_tag", "tag-x", "-name", "ag-s"));
		assertEquals(0, run("saas_image", "-image", "Agent.Linux"));
		assertEquals(0, run("saas_setup", "-agent_tag", "tag-x", "-name", "ag-s"));
		assertTrue(file("ctm/data/SAASCONF.dat").contains("TAG=tag-x"), file("ctm/data/SAASCONF.dat"));
		assertEquals("tag-x", server.servers.get("IN01").agents.get("ag-s").get("tag").asText());
		assertTrue(Files.exists(home.resolve("ctm/data/agent_install.dat")) && Files.exists(home.resolve("ctm/data/ctmaggetcm.last")));
	}

	@Test
	void saasInstallInstallsAndRegisters() throws Exception {
		// Without -agent_tag, saas_install exits 1. A versioned image name,
		// Agent.9.0.21.200.Linux, is accepted just as Agent.Linux is.
		assertEquals(1, run("saas_install", "-image", "Agent.Linux", "-name", "ag-i"));
		assertEquals(0, run("saas_install", "-image", "Agent.9.0.21.200.Linux", "-agent_tag", "tag-i", "-name", "ag-i"));
		assertTrue(file("ctm/data/CONFIG.dat").contains("LOGICAL_AGENT_NAME ag-i"));
		assertTrue(server.servers.get("IN01").agents.containsKey("ag-i"));
	}

	@Test
	void saasRemoveRemovesAnImageNotSetUp() throws Exception {
		assertEquals(0, run("saas_image", "-image", "Agent.Linux"));
		assertEquals(0, run("saas_remove"));
		assertFalse(Files.exists(home.resolve("ctm")) || Files.exists(home.resolve("installed-versions.txt")));
		// A second saas_remove, with nothing installed, ends with 7512 % 256 = 88.
		assertEquals(7512 % 256, run("saas_remove"));
	}

	@Test
	void saasUninstallDeletesTheAgentFromTheServerAndRemovesIt() throws Exception {
		// With no agent installed, saas_uninstall ends with 7511 % 256 = 87.
		assertEquals(7511 % 256, run("saas_uninstall"));
		assertEquals(0, run("saas_install", "-image", "Agent.Linux", "-agent_tag", "t", "-name", "ag-u"));
		assertEquals(0, run("saas_uninstall"));
		assertTrue(server.servers.get("IN01").agents.isEmpty());
		assertFalse(Files.exists(home.resolve("ctm")) || Files.exists(home.resolve("BMCINSTALL")));
	}

	@Test
	void saasAgentUpdateOffersTheNewerVersionOfTheStore() throws Exception {
		assertEquals(0, run("saas_install", "-image", "Agent.Linux", "-agent_tag", "t", "-name", "ag-up"));
		place("9.0.21.300");
		assertEquals(48, run("", false, "saas_agent_update"));
		assertEquals(42, run("n\n", true, "saas_agent_update"));
		assertTrue(file("installed-versions.txt").contains("DRKAI.9.0.21.200"));
		assertEquals(0, run("y\n", true, "saas_agent_update"));
		assertTrue(file("installed-versions.txt").contains("DRKAI.9.0.21.300"));
		place("9.0.21.400");
		assertEquals(0, run("saas_agent_update", "-silent"));
		assertTrue(file("installed-versions.txt").contains("DRKAI.9.0.21.400"));
		assertTrue(file("ctm/data/SAASCONF.dat").contains("AGENT=ag-up"));
		place("9.0.21.500");
		Files.delete(dir.resolve("store/acme/root/apps/FZL/9.0.21.500/saas_agent_silent.xml"));
		assertEquals(65, run("saas_agent_update", "-silent"));
		assertTrue(file("installed-versions.txt").contains("DRKAI.9.0.21.400"));
	}
}
