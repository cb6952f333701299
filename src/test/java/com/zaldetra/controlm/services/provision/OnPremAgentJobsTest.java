/*
 * Runs ProvisioningMainUsingDescriptor as a child JVM for the on-prem agent actions. It checks
 * exit codes, the files left under a private home, and the agents that RestApiServer records.
 * setUp lays out a repository with make-repo.sh, starts RestApiServer over it with one server,
 * ctm7, and writes environment e1 for the command to log in with. Every run in a test shares that
 * home, so the calls build on each other and their order matters: remove, setup and uninstall
 * behave differently before and after an image is installed.
 */
package com.zaldetra.controlm.services.provision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.RestApiServer;

/**
 * The on-prem agent jobs image, remove, setup, install and uninstall, each run as the user runs
 * the command (its own JVM), against the REST API stand-in and a repository laid out by
 * stubs/agent/make-repo.sh with the stand-in agent installer.
 */
class OnPremAgentJobsTest {

	@TempDir
	Path dir;
	Path home;
	Path repo;
	RestApiServer server;

	@BeforeEach
	void setUp() throws Exception {
		home = Files.createDirectories(dir.resolve("home"));
		repo = dir.resolve("repo");
		// The script must finish with exit 0 before RestApiServer is started over the repo folder
		// it fills.
		Process p = new ProcessBuilder(Path.of("stubs/agent/make-repo.sh").toAbsolutePath().toString(), repo.toString()).start();
		assertEquals(0, p.waitFor());
		// Port 0 lets the server pick a free port; url() then gives the address that env() passes
		// as -server.
		server = RestApiServer.start(0, repo.toFile());
		// CTMS_PORT_NUM 7105 on ctm7 is what setup later writes to CONFIG.dat as ATCMNDATA 7105.
		server.addServer("ctm7", "ctm7host").params.put("CTMS_PORT_NUM", "7105");
		// a ctm CLI environment logging in with user and encrypted password
		writeEnvironment(home, "e1", server.url(), "\"user\": \"u\", \"password\"", "pw");
	}

	/**
	 * Writes $HOME/.ctm/env.json with one environment, current, whose secret (password or token)
	 * is encrypted as EnvironmentDetails reads it, with the key in env.key.
	 */
	static void writeEnvironment(Path home, String name, String endPoint, String secretField, String secret) throws Exception {
		Path ctmDir = Files.createDirectories(home.resolve(".ctm"));
		Files.writeString(ctmDir.resolve("env.key"), "12345678901234567890");
		// The AES key is the SHA-256 digest of the env.key text, and CTR mode with no padding
		// makes the ciphertext exactly as long as the secret.
		Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest("12345678901234567890".getBytes()), "AES"),
				new IvParameterSpec(new byte[16]));
		byte[] enc = c.doFinal(secret.getBytes());
		// The stored value is 16 leading bytes, left at zero, followed by the ciphertext; for "pw"
		// that is 18 bytes, which Base64 writes as 24 characters.
		byte[] all = new byte[16 + enc.length];
		System.arraycopy(enc, 0, all, 16, enc.length);
		// secretField is inserted unescaped, so callers pass it already quoted, preceded by a user
		// field when it is the password, as setUp does.
		Files.writeString(ctmDir.resolve("env.json"), "{\"environments\": {\"" + name + "\": {\"endPoint\": \"" + endPoint
				+ "\", " + secretField + ": \"" + Base64.getEncoder().encodeToString(all) + "\"}}, \"currentEnv\": \"" + name + "\"}");
	}

	@AfterEach
	void tearDown() {
		server.stop();
	}

	/**
	 * Uses this JVM's java.home and class path, always sets -action and -cert 0, then appends the
	 * caller's options. It adds -name or -port with BMC-NULL only when the caller left it out, so
	 * a caller's value wins. stdout and stderr go together to <action>.out, which the next run of
	 * the same action overwrites. The result is the child's exit status, which the operating
	 * system limits to its low eight bits.
	 */
	private int run(String action, String... more) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ProvisioningMainUsingDescriptor.class.getName(),
				"-action", action, "-cert", "0"));
		cmd.addAll(List.of(more));
		for (String opt : new String[] { "-name", "-port" }) {
			if (!cmd.contains(opt)) {
				cmd.addAll(List.of(opt, "BMC-NULL"));
			}
		}
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve(action + ".out").toFile());
		// HOME and -Duser.home point at the same temp home, and CONTROLM is dropped so that no
		// value from the machine running the tests reaches the child.
		pb.environment().put("HOME", home.toString());
		pb.environment().put("SHELL", "/bin/bash");
		pb.environment().remove("CONTROLM");
		return pb.start().waitFor();
	}

	private String[] localRepo() {
		return new String[] { "-localRepoForAutoDeploy", repo.toUri().toString(), "-localRepoForAppArtifacts", repo.resolve("descriptors").toUri().toString() };
	}

	private String[] env() {
		return new String[] { "-environment", "e1", "-server", server.url() };
	}

	private String config() throws Exception {
		return Files.readString(home.resolve("ctm/data/CONFIG.dat"));
	}

	@Test
	void imageFromLocalRepoInstallsAgentNotSetUp() throws Exception {
		// An image from the local repository alone writes the default CTMSHOST to CONFIG.dat and
		// records the installer version, with no agent name set up.
		assertEquals(0, run("image", cat(new String[] { "-image", "Agent.Linux" }, localRepo())));
		assertTrue(config().contains("CTMSHOST BMC-APPDEV-SAMPLE"), config());
		assertTrue(Files.readString(home.resolve("installed-versions.txt")).contains("DRFZ4.9.0.21.200"));
		// without a descriptor: the installer name comes from nameToProduct.json
		assertEquals(0, run("image", "-image", "Agent.9.0.21.200", "-localRepoForAutoDeploy", repo.toUri().toString()));
		// The expected code is written as 332 % 256 because only the low byte of the status
		// arrives: 332 - 256 = 76.
		assertEquals(332 % 256, run("image", cat(new String[] { "-image", "Nope.Linux" }, env())));
	}

	@Test
	void removeDeletesImageButRefusesSetUpAgent() throws Exception {
		assertEquals(0, run("image", cat(new String[] { "-image", "Agent.Linux" }, localRepo())));
		assertEquals(0, run("remove", localRepo()));
		assertFalse(Files.exists(home.resolve("ctm")));
		assertFalse(Files.exists(home.resolve("installed-versions.txt")));
		assertFalse(Files.exists(home.resolve("BMCINSTALL")));
		// A second remove, with nothing left installed, ends with 7512 % 256, which is 88.
		assertEquals(7512 % 256, run("remove", localRepo()));
	}

	@Test
	void setupConfiguresAgentAndAddsItToServer() throws Exception {
		// setup before any image is installed exits with 13.
		assertEquals(13, run("setup", env()));
		assertEquals(0, run("image", cat(new String[] { "-image", "Agent.Linux" }, localRepo())));
		String port;
		// Binding port 0 finds a port that is free now; closing the socket leaves it for the agent
		// that -port names.
		try (ServerSocket s = new ServerSocket(0)) {
			port = String.valueOf(s.getLocalPort());
		}
		assertEquals(0, run("setup", cat(new String[] { "-name", "ag-one", "-port", port }, env())));
		assertTrue(config().contains("LOGICAL_AGENT_NAME ag-one") && config().contains("CTMSHOST ctm7host")
				&& config().contains("AGCMNDATA " + port) && config().contains("ATCMNDATA 7105"), config());
		// The agent is recorded under ctm7 with the same port that was written as AGCMNDATA.
		assertEquals(port, server.servers.get("ctm7").agents.get("ag-one").get("port").asText());
		assertTrue(Files.exists(home.resolve("ctm/data/ctmaggetcm.last")));
		// Once an agent is set up, remove is refused with exit 76.
		assertEquals(76, run("remove", localRepo()));
	}

	@Test
	void installFromServerImagesAndSetsUp() throws Exception {
		// install takes the image from the server through -environment and -server, with no local
		// repository, and sets the agent up in the same run.
		assertEquals(0, run("install", cat(new String[] { "-image", "Agent.Linux", "-name", "ag-two" }, env())));
		assertTrue(config().contains("LOGICAL_AGENT_NAME ag-two"), config());
		assertTrue(server.servers.get("ctm7").agents.containsKey("ag-two"));
	}

	@Test
	void uninstallDeletesAgentFromServerAndRemovesIt() throws Exception {
		// uninstall exits 7511 % 256 = 87 with no agent present, and 75 with an image that is not
		// set up. Only after setup does it succeed, empty ctm7's agents and delete the ctm folder.
		assertEquals(7511 % 256, run("uninstall", env()));
		assertEquals(0, run("image", cat(new String[] { "-image", "Agent.Linux" }, localRepo())));
		assertEquals(75, run("uninstall", env()));
		assertEquals(0, run("setup", cat(new String[] { "-name", "ag-three" }, env())));
		assertTrue(server.servers.get("ctm7").agents.containsKey("ag-three"));
		assertEquals(0, run("uninstall", env()));
		assertTrue(server.servers.get("ctm7").agents.isEmpty());
		assertFalse(Files.exists(home.resolve("ctm")));
	}

	/**
	 * Returns a new array holding a followed by b, used to join fixed options with localRepo() or
	 * env().
	 */
	private static String[] cat(String[] a, String[] b) {
		String[] r = new String[a.length + b.length];
		System.arraycopy(a, 0, r, 0, a.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
