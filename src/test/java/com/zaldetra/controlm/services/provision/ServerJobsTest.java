/*
 * Runs the server actions as child JVMs with a private home and a PATH that starts with stubs/ctm,
 * so every ctm call the command makes reaches that script; the tests then check the files it
 * leaves. NEW is a complete parameters file for a new installation. The rehydrate file and the
 * broken files are derived from NEW by text replacement, so an edit to NEW must keep every
 * substring those replacements look for. fileValidationRules instead calls
 * ServerProvisionValidator directly in this JVM and checks the ApiException messages.
 */
package com.zaldetra.controlm.services.provision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.zaldetra.controlm.services.provision.exception.ApiException;
import com.zaldetra.controlm.services.provision.validation.ServerProvisionValidator;

import stubs.RestApiServer;

/**
 * The server jobs (ctm_install, ctm_setup, ctm_uninstall) run as a user runs them (own JVM, own HOME)
 * against the stand-ins: the server image in a local repository (stubs/server), the `ctm` command
 * (stubs/ctm) and the REST API server; and the -file validation rules.
 */
class ServerJobsTest {

	static final String NEW = "{\"Installation\": \"new\", \"ControlMName\": \"ctm1\","
			+ " \"Database\": {\"Vendor\": \"Oracle\", \"Host\": \"127.0.0.1\", \"Port\": 1521, \"AdminLogin\": \"sys\","
			+ " \"AdminPassword\": \"secret1\", \"OwnerLogin\": \"ctmuser\", \"OwnerPassword\": \"secret2\", \"FullPathName\": \"/opt/db\"},"
			+ " \"Configuration\": {\"Hostname\": \"newhost\", \"ControlMEMTcpIpPort\": 2370, \"IPCPort\": 6005,"
			+ " \"ConfigurationAgentPort\": 7005, \"ServerToAgentPort\": 7006, \"AgentToServerPort\": 7007, \"HighAvailabilityPort\": 7010},"
			+ " \"PrimaryServer\": {\"Database\": \"Oracle\", \"Installation\": \"CTM\", \"Hostname\": \"oldhost\"}}";
	/**
	 * Made absolute because child processes run with home as their working folder.
	 */
	static final Path STUBS = Path.of("stubs").toAbsolutePath();

	@TempDir
	Path dir;
	Path home;
	Path repo;

	@BeforeEach
	void repository() throws Exception {
		home = Files.createDirectories(dir.resolve("home"));
		repo = dir.resolve("repo");
		// inheritIO shows the script's output in the test log, and the script must exit 0 before
		// any test runs.
		assertEquals(0, new ProcessBuilder(STUBS.resolve("server/make-repo.sh").toString(), repo.toString()).inheritIO().start().waitFor());
	}

	/**
	 * Every child gets -Dprovision.server.failoversleep=10 and the fixed -name, -port and -cert
	 * before the caller's own arguments.
	 */
	private int run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-Dprovision.server.failoversleep=10", "-cp", System.getProperty("java.class.path"),
				ProvisioningMainUsingDescriptor.class.getName(), "-name", "BMC-NULL", "-port", "BMC-NULL", "-cert", "0"));
		cmd.addAll(List.of(args));
		return shell(cmd.toArray(new String[0]));
	}

	private int shell(String... cmd) throws Exception {
		ProcessBuilder pb = new ProcessBuilder(cmd).directory(home.toFile()).inheritIO();
		Map<String, String> env = pb.environment();
		env.put("HOME", home.toString());
		env.put("SHELL", "/bin/bash");
		// Prefixing PATH makes the ctm script in stubs/ctm win over any ctm installed on the
		// machine.
		env.put("PATH", STUBS.resolve("ctm") + File.pathSeparator + env.get("PATH"));
		return pb.start().waitFor();
	}

	/**
	 * Appends both local repository options after the caller's arguments, pointing the descriptors
	 * one at repo/descriptors.
	 */
	private String[] localRepo(String... args) {
		List<String> all = new ArrayList<>(List.of(args));
		all.addAll(List.of("-localRepoForAutoDeploy", repo.toUri().toString(), "-localRepoForAppArtifacts", repo.resolve("descriptors").toUri().toString()));
		return all.toArray(new String[0]);
	}

	/**
	 * Writes the JSON into the temp folder, outside home, and returns its path for use with -file.
	 */
	private String file(String name, String json) throws Exception {
		return Files.writeString(dir.resolve(name), json).toString();
	}

	private String read(String path) throws Exception {
		return Files.readString(home.resolve(path));
	}

	@Test
	void ctmInstallNewServer() throws Exception {
		assertEquals(0, run(localRepo("-action", "ctm_install", "-image", "Server.Linux", "-file", file("new.json", NEW))));
		// The third field must be a three-digit value from 050 to 099, and the server must be
		// recorded as Up on newhost.
		assertTrue(read(".ctm/servers.txt").matches("ctm1 newhost 0[5-9][0-9] 7005 Up\n"), read(".ctm/servers.txt"));
		assertTrue(read("ctm_server/data/config.dat").contains("HA_ROLE primary\nHA_ACTIVE Yes\n"));
		assertTrue(read("installed-versions.txt").contains("DRCTV.9.0.21.000"));
		assertTrue(Files.exists(home.resolve("ctm_agent/data/agent.running")));
		assertFalse(Files.exists(home.resolve(".ctm/ctm_server")), "the extracted image is removed");
	}

	@Test
	void ctmSetupRehydrate() throws Exception {
		assertEquals(0, run(localRepo("-action", "image", "-image", "Server.Linux")));
		// Registers ctm1 on oldhost before the rehydrate, so the setup has an existing record to
		// move.
		assertEquals(0, shell(STUBS.resolve("ctm/ctm").toString(), "config", "server::add", "oldhost", "ctm1", "057", "7005"));
		// The regex removes each "Admin...": "value", pair, so both "AdminLogin": "sys", and
		// "AdminPassword": "secret1", disappear; rehydrate needs neither.
		String rehydrate = NEW.replace("\"new\"", "\"rehydrate\"").replaceAll("\"Admin[A-Za-z]+\": \"[a-z0-9]+\", ", "");
		assertEquals(0, run(localRepo("-action", "ctm_setup", "-file", file("rehydrate.json", rehydrate))));
		// After the rehydrate, ctm1 keeps 057 and 7005 but now sits on newhost, and it is the only
		// line.
		assertEquals("ctm1 newhost 057 7005 Up\n", read(".ctm/servers.txt"));
		assertTrue(read("ctm_server/data/config.dat").endsWith("HA_ROLE primary\nHA_ACTIVE Yes\nHA_PEER \n"), "failed over, set as primary, old server removed");
		assertTrue(Files.exists(home.resolve("ctm_agent/data/agent.running")));
	}

	@Test
	void ctmUninstall() throws Exception {
		Path image = Files.createDirectories(dir.resolve("image"));
		// Installs the server outside the provisioning command, by extracting the image and
		// running its setup.sh with a minimal silent file, so ctm_uninstall has something to
		// remove.
		assertEquals(0, shell("tar", "-xzf", repo.resolve("DRCTV.9.0.21.000_Linux-x86_64.tar.Z").toString(), "-C", image.toString()));
		assertEquals(0, shell(image.resolve("setup.sh").toString(), "-silent", file("silent.xml", "<entry key=\"general.installation.type\" value=\"new\"/>\n"
				+ "<entry key=\"general.ctm.name\" value=\"ctm1\"/>\n<entry key=\"db.vendor\" value=\"Oracle\"/>\n<entry key=\"db.host\" value=\"h\"/>\n"
				+ "<entry key=\"db.owner.user\" value=\"u\"/>\n<entry key=\"db.owner.password\" value=\"p\"/>\n"
				+ "<entry key=\"db.admin.login\" value=\"a\"/>\n<entry key=\"db.admin.password\" value=\"p\"/>\n")));
		RestApiServer rest = RestApiServer.start(0, repo.toFile());
		try {
			rest.addServer("ctm1", "localhost");
			OnPremAgentJobsTest.writeEnvironment(home, "e1", rest.url(), "\"token\"", "apikey1");
			// -ctms names the server to delete from RestApiServer, which the environment e1 logs
			// into with a token.
			assertEquals(0, run("-action", "ctm_uninstall", "-ctms", "ctm1", "-environment", "e1", "-server", rest.url()));
			assertFalse(rest.servers.containsKey("ctm1"));
			assertFalse(Files.exists(home.resolve("ctm_server")));
			assertFalse(Files.exists(home.resolve("installed-versions.txt")));
		} finally {
			rest.stop();
		}
	}

	@Test
	void fileValidationRules() throws Exception {
		ServerProvisionValidator v = new ServerProvisionValidator();
		assertTrue(v.validateJsonFile(file("ok.json", NEW)));
		String rehydrate = NEW.replace("\"new\"", "\"rehydrate\"");
		// Dropping AdminLogin is accepted for rehydrate, since only a new installation requires
		// it.
		assertTrue(v.validateJsonFile(file("r.json", rehydrate.replace("\"AdminLogin\": \"sys\",", ""))), "admin login is mandatory for new only");
		// Each pair is a broken file and a fragment of the expected message. The Configuration
		// variant also loses PrimaryServer, because the greedy .* runs to the final }}. Replacing
		// "7005" changes only ConfigurationAgentPort, to 40000, which is above 32767.
		String[][] wrong = {
				{ NEW.replace("\"AdminLogin\": \"sys\",", ""), "Mandatory filed 'AdminLogin'" },
				{ NEW.replace(", \"OwnerPassword\": \"secret2\"", ""), "Mandatory filed 'OwnerPassword'" },
				{ rehydrate.replaceAll(", \"PrimaryServer\".*}}", "}"), "Mandatory filed 'PrimaryServer'" },
				{ NEW.replaceAll(", \"Configuration\".*}}", "}"), "Mandatory filed 'Configuration'" },
				{ NEW.replace("\"Oracle\", \"Host\"", "\"oracle\", \"Host\""), "'Vendor' has a value: 'oracle'" },
				{ NEW.replace("\"ctm1\"", "\"ctm 1\""), "CTM name cannot contain" },
				{ NEW.replace("7005", "40000"), "ConfigurationAgentPort  value must be between 1025 and 32767" },
				{ NEW.replace("/opt/db", "opt/db"), "FullPathName Value is not a Valid UNIX Full Path" } };
		for (String[] w : wrong) {
			// Each broken file overwrites w.json, and validateJsonFile must throw rather than
			// return false.
			ApiException e = assertThrows(ApiException.class, () -> v.validateJsonFile(file("w.json", w[0])));
			assertTrue(e.getMessage().contains(w[1]), e.getMessage());
		}
	}
}
