/*
 * Feeds option strings to CliOptionsDescriptor.inst().parse inside this JVM and checks each
 * outcome. A refused set must make parse return false and print its reason to stderr, and an
 * accepted set must return true. BASE supplies the three options every set carries, and ONPREM
 * appends an environment and a well-formed server URL, so each case differs from an accepted one
 * only in the option under test. Each case is wrapped in an Executable so that assertAll runs
 * every case and reports all the failures together.
 */
package com.zaldetra.controlm.services.provision;

import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The validation rules of the command line: each refused option set names its reason on stderr;
 * option sets that break no rule pass ('' stands for an empty argument).
 */
class CliOptionsDescriptorTest {

	/**
	 * BASE ends with a space so that "-action ..." can be appended directly, and ONPREM starts
	 * with one for the same reason; the doubled spaces this leaves are absorbed by the split in
	 * parse.
	 */
	private static final String BASE = "-name BMC-NULL -port BMC-NULL -cert 0 ";
	private static final String ONPREM = " -environment e1 -server http://127.0.0.1:1/automation-api";

	/**
	 * Trims and splits on runs of spaces, so joined constants yield no empty tokens, and the
	 * literal '' is then turned into a real empty argument. The assertion message carries the args
	 * and everything captured from stderr, and the captured text is returned so that refused can
	 * search it.
	 */
	private static String parse(boolean expected, String args) {
		PrintStream err = System.err;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush makes every println reach buf before buf.toString() is read.
		System.setErr(new PrintStream(buf, true));
		try {
			assertEquals(expected, CliOptionsDescriptor.inst().parse(
					Arrays.stream(args.trim().split(" +")).map(a -> "''".equals(a) ? "" : a).toArray(String[]::new)), args + ": " + buf);
		} finally {
			// Restored in finally so that a failed assertion cannot leave System.err pointing at
			// the buffer for later tests.
			System.setErr(err);
		}
		return buf.toString();
	}

	private static Executable refused(String args, String reason) {
		return () -> assertTrue(parse(false, args).contains(reason), args);
	}

	@Test
	void validationRules() {
		// The last two entries are the accepted sets: an image with an environment and a server,
		// and an agent saas_install that carries its own -name and its -agent_tag.
		List<Executable> checks = new ArrayList<>(List.of(
				refused(BASE + "-action image -image a.Linux -server nourl", "-server is not in a valid URL format"),
				refused(BASE + "-action images", "images is not a valid value for -action"),
				refused(BASE + "-action image", "-image must be used when using -action 'image'"),
				refused(BASE + "-action image -image a.Linux -ctms s1", "-ctms is only allowed when using -action 'setup', 'install' or 'ctm_uninstall'"),
				refused("-name host1 -port BMC-NULL -cert 0 -action image -image a.Linux", "-port and -name are only allowed when using -action 'setup' or 'install'"),
				refused("-name BMC-NULL -port 7006 -cert 0 -action remove -image a.Linux", "-port and -name are only allowed when using -action 'setup' or 'install'"),
				refused(BASE + "-action saas_install -image Agent.Linux", "'agentTag' is mandatory when installing an agent"),
				refused(BASE + "-action saas_install -image cm1.Linux -agent_tag t1", "'agentTag' or 'name' are allowed only when installing an agent"),
				refused(BASE + "-action image -image a.Linux -localRepoForAppArtifacts ''", "localRepoForAppArtifacts should be set to a valid location"),
				refused(BASE + "-action image -image a.Linux", "Either an env or a local repository should be set"),
				refused(BASE + "-action image -image a.Linux -environment e1", "Either an env or a local repository should be set."),
				refused(BASE + "-action image -image a.Linux -annotationSubject s" + ONPREM, "-annotationSubject specified but -annotationDescription wasn't"),
				refused(BASE + "-action image -image a.Linux -file /nonexistent/params.json" + ONPREM, "failed to find advanced configuration parameters file"),
				refused(BASE + "-action ctm_setup" + ONPREM, "advanced configuration parameters file (-f) is mandatory"),
				() -> parse(true, BASE + "-action image -image a.Linux" + ONPREM),
				() -> parse(true, "-name host1 -port BMC-NULL -cert 0 -action saas_install -image Agent.Linux -agent_tag t1" + ONPREM)));
		assertAll(checks);
	}
}
