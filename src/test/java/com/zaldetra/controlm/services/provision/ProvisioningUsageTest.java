/*
 * Starts ProvisioningMainUsingDescriptor as a child JVM whose working folder is a temp home, then
 * checks three things for each bad command line: exit code 1, the reason on stderr, and the usage
 * text in the single provision_*_0.log file written there. run deletes that log after reading it,
 * so the next call again finds exactly one.
 */
package com.zaldetra.controlm.services.provision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The provisioning command started as a user starts it (its own JVM, in the user's folder):
 * no arguments or an unknown action end it with exit code 1, the reason on stderr and the usage
 * in the log file it writes in the working folder.
 */
class ProvisioningUsageTest {

	@TempDir
	Path home;

	private String run(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), ProvisioningMainUsingDescriptor.class.getName()));
		cmd.addAll(List.of(args));
		// stdout is discarded; only stderr is read, and it is read fully before waitFor so the
		// child cannot block on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(home.toFile()).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		String err = new String(p.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(1, p.waitFor(), err);
		// The log name is matched by prefix and suffix only, so exactly one such file must exist
		// in the working folder.
		File[] logs = home.toFile().listFiles((d, n) -> n.startsWith("provision_") && n.endsWith("_0.log"));
		assertEquals(1, logs.length);
		String log = Files.readString(logs[0].toPath());
		assertTrue(log.contains("usage: java -jar provision.jar -action <arg>"), log);
		logs[0].delete();
		return err;
	}

	@Test
	void usageOnNoOrUnknownAction() throws Exception {
		// With no arguments at all, every required option is named in the message.
		assertTrue(run().contains("Missing required options: action, name, port, cert"));
		assertTrue(run("-action", "foo", "-name", "BMC-NULL", "-port", "BMC-NULL", "-cert", "0")
				.contains("foo is not a valid value for -action valid values are saas_image, saas_setup"));
	}
}
