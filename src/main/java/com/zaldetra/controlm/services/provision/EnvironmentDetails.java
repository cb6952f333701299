/*
 * Reads the ctm CLI env.json again on every call, with no caching, and picks the environment in
 * use. getEndPoint feeds GetDescriptorURL.getBaseURL. For credentials, a caller can test
 * isUsingToken and then take getDecryptedToken, or pass getUsernameAndDecryptedPassword to
 * doLoginReturnToken. Both credential paths go through decrypt, which also reads the key file on
 * each call.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.CtmCliException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ctm CLI environment in use, read from the file CtmCli.getEnvJson() names:
 * {"environments": {"&lt;name&gt;": {"endPoint": ..., "user": ..., "password": ...} or
 * {"endPoint": ..., "token": ...}}, "currentEnv": "&lt;name&gt;"}. The environment is the one -environment
 * names, else the current one. Password and token are stored encrypted: Base64 of a 16-byte IV
 * followed by the AES-256-CTR cipher text, keyed by the SHA-256 of the env.key file beside env.json.
 */
public class EnvironmentDetails {

	private static final ProvisionLogger logger = ProvisionLogger.getLogger(EnvironmentDetails.class.getName());
	private static final ObjectMapper mapper = new ObjectMapper();
	/**
	 * Appended to the base URL, which has no trailing slash, giving ".../session/login".
	 */
	static final String LOGIN_PATH = "/session/login";

	private EnvironmentDetails() {
	}

	/**
	 * The JSON object of the environment in use.
	 */
	public static JsonNode readEnvJson() throws IOException {
		File envFile = new File(CtmCli.getEnvJson());
		JsonNode root = mapper.readTree(envFile);
		// -environment wins over currentEnv; a name with no entry, or a file without
		// "environments", ends in the IOException below.
		String name = CliOptionsDescriptor.inst().isEnvironmentSpecified()
				? CliOptionsDescriptor.inst().getEnvironment() : root.path("currentEnv").asText();
		JsonNode env = root.path("environments").get(name);
		if (env == null) {
			throw new IOException(String.format("environment '%s' is not defined in %s", name, envFile));
		}
		return env;
	}

	/**
	 * An environment with a token (an API key) is used with it; others log in with user and password.
	 */
	public static boolean isUsingToken(JsonNode env) {
		// The token must be present, not JSON null and non-empty text; otherwise user and password
		// are used.
		return env.hasNonNull("token") && !env.get("token").asText().isEmpty();
	}

	public static String getEndPoint() throws IOException {
		// Gives null when endPoint is absent or JSON null, which lets getBaseURL fall back to
		// -server.
		return readEnvJson().path("endPoint").asText(null);
	}

	public static String getDecryptedToken() throws IOException, GeneralSecurityException {
		return decrypt(readEnvJson().path("token").asText());
	}

	/**
	 * The login request body: {"username": ..., "password": ...}.
	 */
	public static String getUsernameAndDecryptedPassword() throws IOException, GeneralSecurityException {
		JsonNode env = readEnvJson();
		// Building the body as an ObjectNode escapes quotes and backslashes in the user or
		// password, which string concatenation would not.
		ObjectNode body = mapper.createObjectNode();
		body.put("username", env.path("user").asText());
		body.put("password", decrypt(env.path("password").asText()));
		return mapper.writeValueAsString(body);
	}

	/**
	 * Logs in to the REST API and returns the session token of the answer {"token": ...}.
	 */
	public static String doLoginReturnToken(String loginBody) throws IOException, CtmCliException {
		String url = GetDescriptorURL.getBaseURL() + LOGIN_PATH;
		logger.debug("logging in at {}", url);
		JsonNode answer = RestApiClient.postRequestForGetToken(url, JsonNode.class, loginBody);
		// An answer without a token becomes a CtmCliException naming the URL, rather than a null
		// token.
		if (!answer.hasNonNull("token")) {
			throw new CtmCliException("login failed", "no token in the login answer from " + url);
		}
		return answer.get("token").asText();
	}

	static String decrypt(String encrypted) throws IOException, GeneralSecurityException {
		// The first 16 decoded bytes are the IV and the rest is cipher text. For example, 40
		// decoded bytes leave 24 bytes of cipher text.
		byte[] data = Base64.getDecoder().decode(encrypted);
		// SHA-256 always gives 32 bytes, so the key is AES-256 whatever the length of the key
		// file.
		byte[] key = MessageDigest.getInstance("SHA-256").digest(CtmCli.getEncryptionKey(true));
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(data, 16)));
		// CTR needs no padding, so the plain text has as many bytes as the cipher text; these are
		// read as UTF-8.
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}
