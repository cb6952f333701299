/*
 * Serves three trial-tenant operations: it signs a Pendo visitor JWT, asks an API Gateway endpoint
 * to extend the trial, and reads the tenant's trial record from S3. The JWT path reads signing
 * credentials from Secrets Manager and the user from the request's AuthInfo, then reuses the trial
 * lookup to decide whether the visitor id is sent as plain text or hashed. The trial lookup takes
 * bucket, tenant folder and region from system variables, reads one JSON object, and fills a
 * TrialInformation field by field through TrialValidator. Every AWS client is built per call and
 * closed before the method returns, so the class keeps no state between requests.
 */
package com.zaldetra.controlm.services.server.ConfigApi.trial;

import com.zaldetra.controlm.services.server.ConfigApi.AuthorizationConfigService;
import com.zaldetra.controlm.services.server.comm.rest.RestClient;
import com.zaldetra.controlm.services.server.exceptions.ExceptionHelper;
import com.zaldetra.controlm.services.server.helpers.ResponseHelper;
import com.zaldetra.controlm.utils.Utils;
import com.zaldetra.ctmem.thrift.AuthInfo;
import com.zaldetra.saas.EnvironmentVars;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;
import io.swagger.api.ApiException;
import io.swagger.model.PendoJwtResponse;
import io.swagger.model.SuccessData;
import io.swagger.model.TrialInformation;

import jakarta.servlet.http.HttpServletRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3Client;
import software.amazon.awssdk.services.s3.model.GetObjectRequest;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;

/**
 * A Spring singleton whose only mutable member is the injected authorization service; shared use
 * across concurrent requests relies on every other value being local to each call.
 */
@Service
public class TrialService {

    /**
     * Object name appended to the tenant folder by getKey; the three key constants after it name
     * the fields read from that JSON file.
     */
    public static final String TRIAL_TENANT_INFORMATION_JSON = "trial_tenant_information.json";
    public static final String ALLOCATION_START_DATE_KEY = "allocation_start_date";
    public static final String ALLOCATION_DAYS_KEY = "allocation_days";
    public static final String TRIAL_EXTENDED_KEY = "trial_extended";
    private static final Logger logger = LoggerFactory.getLogger(TrialService.class);
    /**
     * Name of the system variable holding the Secrets Manager id of the signing credentials, not
     * the secret itself.
     */
    private static final String PENDO_SECRET_ID_ENV = "EXT_PENDO_SECRET_ID";

    /**
     * Used only by getPendoJwt to resolve the calling user from the servlet request.
     */
    @Autowired
    private AuthorizationConfigService authorizationConfigService;

    /**
     * Generates a signed JWT for Pendo visitor authentication.
     */
    public PendoJwtResponse getPendoJwt(HttpServletRequest httpServletRequest) throws ApiException {
        logger.debug("Generating Pendo JWT");

        // Retrieve Pendo credentials from AWS Secrets Manager at runtime
        PendoCredentials credentials = getPendoCredentialsFromAWS();
        // Credentials are fetched outside the try below, so their ApiExceptions reach the caller
        // with their own status and message rather than being rewrapped.
        String pendoSigningKeyName = credentials.keyName;
        String pendoKeysSecret = credentials.keySecret;

        try {
            // Extract visitor ID and account from authentication context
            AuthInfo authInfo = authorizationConfigService.getUserAuthInfo(httpServletRequest);

            // The visitor id falls back in order: the auth key name, then the header's full name,
            // then the literal "unknown" when both are blank or the auth info is absent.
            String visitorId = null;
            if (authInfo != null && authInfo.getHeader() != null && authInfo.getHeader().getKey() != null) {
                visitorId = authInfo.getHeader().getKey().getName();
            }
            if (StringUtils.isBlank(visitorId) && authInfo != null && authInfo.getHeader() != null) {
                visitorId = authInfo.getHeader().getFullName();
            }
            if (StringUtils.isBlank(visitorId)) {
                visitorId = "unknown";
            }

            // Extract account from domain (part after @ in email)
            String account = getPendoAccountId(visitorId);

            // Trial visitor IDs stay in plain text, non-trial visitor IDs are SHA-256 hashed
            boolean isTrial = isTrialEnvironment();
            // Any failure in the trial check counts as non-trial, so in that case the id is hashed
            // rather than sent in plain text.
            if (!isTrial) {
                visitorId = hashVisitorId(visitorId);
            }

            // Generate unique nonce
            String nonce = UUID.randomUUID().toString();

            // Build JWT payload
            Map<String, Object> visitorClaims = new HashMap<>();
            // Pendo reads the visitor and account ids from these nested objects.
            visitorClaims.put("id", visitorId);

            Map<String, Object> accountClaims = new HashMap<>();
            accountClaims.put("id", account);

            // Create the secret key for HMAC-SHA signing
            SecretKey key = Keys.hmacShaKeyFor(
                    pendoKeysSecret.getBytes(StandardCharsets.UTF_8)
            );

            // Build and sign the JWT; no expiration claim is set
            String jwt = Jwts.builder()
                    .header()
                    .keyId(pendoSigningKeyName)
                    .and()
                    .claim("nonce", nonce)
                    .claim("visitor", visitorClaims)
                    .claim("account", accountClaims)
                    .issuedAt(new Date(System.currentTimeMillis()))
                    .signWith(key)
                    .compact();

            // Build response
            PendoJwtResponse response = new PendoJwtResponse();
            // The key name is returned alongside the token as well as being written into its kid
            // header.
            response.setJwt(jwt);
            response.setSigningKeyName(pendoSigningKeyName);

            logger.debug("Successfully generated Pendo JWT for visitor: {}, account: {}", visitorId, account);
            return response;

        } catch (ApiException e) {
            // Rethrown unchanged so it is not caught by the broader handler below and reported as
            // a generic 500.
            throw e;
        } catch (Exception e) {
            logger.error("Failed to generate Pendo JWT: {}", e.getMessage(), e);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,
                    "Failed to generate Pendo JWT: " + e.getMessage());
        }
    }

    /**
     * Reads the base URL from the system environment and appends the fixed path, so a base value B
     * becomes "B/extend-trial"; a missing variable raises a plain Exception that extendTrial
     * converts.
     */
    private String getApiGatewayPrivateInvokeUrl() throws Exception {
        logger.debug("Retrieving API Gateway private invoke URL from environment variable EXT_API_GATEWAY_PRIVATE_INVOKE_URL");
        String apiGatewayPrivateInvokeUrl = EnvironmentVars.getSystemVariable("EXT_API_GATEWAY_PRIVATE_INVOKE_URL");
        if (apiGatewayPrivateInvokeUrl == null) {
            logger.error("API Gateway Private Invoke URL is null. Environment variable EXT_API_GATEWAY_PRIVATE_INVOKE_URL is not set.");
            throw new Exception("API Gateway Private Invoke URL is null");
        }
        logger.debug("Successfully retrieved API Gateway private invoke URL");
        return apiGatewayPrivateInvokeUrl + "/extend-trial";
    }

    /**
     * Posts {"tenant_name": <TENANT_NAME>} with empty headers; the response body is requested as
     * String and discarded, so reaching the log line means only that postData returned without
     * throwing.
     */
    private void invokeExtendTrialLambda() throws Exception {
        String endpointUrl = getApiGatewayPrivateInvokeUrl();
        RestClient restClient = new RestClient();
        HttpHeaders headers = new HttpHeaders();
        String tenantName = Utils.getSystemVariable("TENANT_NAME");
        logger.debug("Retrieved bucket relative name: {}", tenantName);
        Map<String, Object> jsonPayload = new HashMap<>();
        jsonPayload.put("tenant_name", tenantName);
        restClient.postData(endpointUrl, jsonPayload, headers, String.class);
        logger.debug("Received successful response from Lambda for URL: {}", endpointUrl);
    }

    /**
     * Any failure, including a missing endpoint URL, is passed with its message to ExceptionHelper
     * to produce the ApiException thrown to the caller.
     */
    public SuccessData extendTrial() throws ApiException {
        try {
            logger.debug("Extending Trial Period");
            invokeExtendTrialLambda();
            logger.info("Successfully extended trial period");

            return ResponseHelper.buildSuccessData("Successfully extended trial period");
        } catch (Exception e) {
            logger.error("Extend Trial: error - {}", e.getMessage());
            throw ExceptionHelper.getApiException(e, "Failed to extend trial: " + e.getMessage());
        }
    }

    /**
     * All three variables must be non-blank before S3 is contacted; otherwise the tenant is
     * reported as non-trial without any network call.
     */
    public TrialInformation getTrialInformation() throws ApiException {
        String bucketName = Utils.getSystemVariable("EXT_TENANT_BUCKET_NAME");
        String bucketRelativeName = Utils.getSystemVariable("EXT_TENANT_BUCKET_RELATIVE_NAME");
        String awsRegion = Utils.getSystemVariable("EXT_AWS_REGION");

        if (StringUtils.isBlank(bucketName) || StringUtils.isBlank(bucketRelativeName) || StringUtils.isBlank(awsRegion)) {
            logger.info("S3 configuration not available - trial mode not configured");
            // Each missing variable is logged separately so a partial configuration shows exactly
            // which value is absent.
            if (StringUtils.isBlank(bucketName)) {
                logger.debug("System variable EXT_TENANT_BUCKET_NAME is not set");
            }
            if (StringUtils.isBlank(bucketRelativeName)) {
                logger.debug("System variable EXT_TENANT_BUCKET_RELATIVE_NAME is not set");
            }
            if (StringUtils.isBlank(awsRegion)) {
                logger.debug("System variable EXT_AWS_REGION is not set");
            }
            return createNonTrialInformation();
        }

        logger.debug("Attempting to retrieve data from S3: bucket name: {}, aws region: {}, tenant name: {}",
                bucketName, awsRegion, bucketRelativeName);
        // For a folder named "tenant-a" the object read is
        // "tenant-a/trial_tenant_information.json" in the given bucket and region.
        return fetchFromS3AndParseData(bucketName, getKey(bucketRelativeName), Region.of(awsRegion));
    }

    /**
     * A missing object, a read failure or any S3 error other than access denied yields isTrial
     * false; only a 403 or an AccessDenied code is raised, as FORBIDDEN, which also reaches
     * isTrialEnvironment as an exception.
     */
    public TrialInformation fetchFromS3AndParseData(String bucketName, String key, Region region) throws ApiException {
        try (S3Client s3Client = S3Client.builder()
                .region(region)
                .build()) {

            GetObjectRequest getObjectRequest = GetObjectRequest.builder()
                    .bucket(bucketName)
                    .key(key)
                    .build();

            // getObject is called inside this inner try, so NoSuchKeyException, a subtype of
            // S3Exception, is handled by the inner catch before the outer S3Exception handler can
            // see it.
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(s3Client.getObject(getObjectRequest), StandardCharsets.UTF_8))) {
                StringBuilder contentBuilder = new StringBuilder();
                String line;
                // Lines are rejoined with "\n"; the added trailing newline does not affect JSON
                // parsing.
                while ((line = reader.readLine()) != null) {
                    contentBuilder.append(line).append("\n");
                }

                return parseJsonToTrialInformation(contentBuilder.toString());

            } catch (NoSuchKeyException e) {
                logger.debug("File '{}' not found in bucket '{}'.", key, bucketName);
                return createNonTrialInformation();
            } catch (IOException e) {
                logger.error("Error reading file content from S3: {}", e.getMessage(), e);
                return createNonTrialInformation();
            }
        } catch (S3Exception e) {
            logger.error("S3 Exception: {}", e.awsErrorDetails().errorMessage(), e);
            // Either the HTTP status or the AWS error code is enough to classify the failure as
            // access denied.
            if (e.statusCode() == 403 || "AccessDenied".equals(e.awsErrorDetails().errorCode())) {
                logger.error("Access Denied (HTTP 403 Forbidden) when trying to read file '{}' from bucket {}.", key, bucketName);
                throw new ApiException(HttpStatus.FORBIDDEN, "Request Permission Denied.");
            } else {
                logger.error("S3 Exception (Status Code: {}, Error Code: {}, Error Message: {}",
                        e.statusCode(), e.awsErrorDetails().errorCode(), e.awsErrorDetails().errorMessage());
                return createNonTrialInformation();
            }
        }
    }

    /**
     * Blank input, unparseable JSON or a record missing a valid start date or day count all return
     * isTrial true with no dates, distinct from the isTrial false returned when no record exists.
     */
    public TrialInformation parseJsonToTrialInformation(String jsonContent) {
        if (StringUtils.isBlank(jsonContent)) {
            logger.debug("Json file is empty or null, returning non-trial information.");
            return createTrialInformationWithInvalidValues();
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Has no effect on readTree, which builds a tree and never binds to a class, so
            // unknown fields are simply ignored.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

            JsonNode root = mapper.readTree(jsonContent);
            TrialInformation trialInfo = new TrialInformation();
            TrialValidator validator = new TrialValidator();

            // The start date is set first, but setAllocationDays validates against the raw JSON
            // start value, not against the result stored here.
            setAllocationStartDate(root, validator, trialInfo);
            setAllocationDays(root, validator, trialInfo);
            setTrialExtended(root, validator, trialInfo);

            // Checked before the blank-field test, so an expired record is returned as a trial
            // with its day count and expiry flag even if its start date failed validation.
            if (trialInfo.isIsExpired() != null && trialInfo.isIsExpired()) {
                logger.debug("Trial is expired based on the provided start date and total days.");
                trialInfo.setIsTrial(true);
                return trialInfo;
            }

            // Reached for unexpired records; both fields must have survived validation, otherwise
            // the partly filled object is dropped and a fresh one with no dates is returned.
            if (StringUtils.isBlank(trialInfo.getTrialStartDate()) || StringUtils.isBlank(trialInfo.getTrialTotalDays())) {
                logger.debug("Missing or invalid required fields in JSON: {} or {}. Returning non-trial information.",
                        ALLOCATION_START_DATE_KEY, ALLOCATION_DAYS_KEY);
                return createTrialInformationWithInvalidValues();
            }

            trialInfo.setIsTrial(true);

            logger.info("Successfully parsed TrialInformation - Start Date: {}, Total Days: {}",
                    trialInfo.getTrialStartDate(), trialInfo.getTrialTotalDays());
            logger.debug("Parsed TrialInformation: {}", trialInfo);
            return trialInfo;
        } catch (Exception e) {
            logger.error("Failed to parse JSON content: {}", e.getMessage(), e);
            // Any parse or validator exception also yields a trial with no dates rather than
            // propagating.
            return createTrialInformationWithInvalidValues();
        }
    }

    /**
     * Holds the Pendo signing key name and secret.
     */
    private static class PendoCredentials {
        /**
         * Both values are checked as non-blank before construction in getPendoCredentialsFromAWS;
         * the secret's UTF-8 bytes become the HMAC key.
         */
        final String keyName;
        final String keySecret;

        PendoCredentials(String keyName, String keySecret) {
            this.keyName = keyName;
            this.keySecret = keySecret;
        }
    }

    /**
     * The secret id is validated before the region, and both before any AWS call, so configuration
     * errors surface as 500s without network access.
     */
    private PendoCredentials getPendoCredentialsFromAWS() throws ApiException {
        // Get the Pendo secret ID from environment variable
        String secretId = Utils.getSystemVariable(PENDO_SECRET_ID_ENV);
        if (StringUtils.isBlank(secretId)) {
            logger.error("Pendo secret ID is not configured. Set {} environment variable.", PENDO_SECRET_ID_ENV);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Pendo secret ID configuration is missing");
        }

        // Get AWS region from environment variable
        String awsRegion = Utils.getSystemVariable("EXT_AWS_REGION");
        if (StringUtils.isBlank(awsRegion)) {
            logger.error("AWS region is not configured. EXT_AWS_REGION environment variable is not set.");
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "AWS region configuration is missing");
        }

        // A new client is built for each call and closed by try-with-resources; no credential is
        // cached, so every JWT request reads the secret again.
        try (SecretsManagerClient secretsClient = SecretsManagerClient.builder()
                .region(Region.of(awsRegion))
                .build()) {

            GetSecretValueRequest getSecretValueRequest = GetSecretValueRequest.builder()
                    .secretId(secretId)
                    .build();

            GetSecretValueResponse secretValueResponse = secretsClient.getSecretValue(getSecretValueRequest);
            // Only the string form of the secret is read; a secret stored as binary gives a null
            // string and fails the blank check below.
            String secretString = secretValueResponse.secretString();

            if (StringUtils.isBlank(secretString)) {
                logger.error("Pendo secret is empty or not found at {}", secretId);
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Pendo credentials not found");
            }

            // Parse JSON string to extract key_name and key_secret
            ObjectMapper mapper = new ObjectMapper();
            // The secret must be a JSON object; for example {"key_name":"k1","key_secret":"s"}
            // yields keyName "k1", while a key whose value is an object gives "" from asText and
            // fails the completeness check.
            JsonNode secretJson = mapper.readTree(secretString);

            String keyId = secretJson.has("key_name") ? secretJson.get("key_name").asText() : null;
            String keySecret = secretJson.has("key_secret") ? secretJson.get("key_secret").asText() : null;

            if (StringUtils.isBlank(keyId) || StringUtils.isBlank(keySecret)) {
                logger.error("Pendo secret at {} is missing key_name or key_secret fields", secretId);
                throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Pendo credentials are incomplete");
            }

            logger.debug("Successfully retrieved Pendo credentials from AWS Secrets Manager");
            return new PendoCredentials(keyId, keySecret);

        } catch (ApiException e) {
            // Keeps the specific "not found" and "incomplete" messages instead of the generic
            // retrieval message below.
            throw e;
        } catch (Exception e) {
            logger.error("Failed to retrieve Pendo credentials from AWS Secrets Manager: {}", e.getMessage(), e);
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to retrieve Pendo credentials: " + e.getMessage());
        }
    }

    /**
     * Determines whether the current environment is a trial environment
     * by retrieving the trial information from S3/environment variables.
     */
    private boolean isTrialEnvironment() {
        // Performs the full S3 lookup on every call, so each JWT request also reads the trial
        // object.
        try {
            TrialInformation trialInformation = getTrialInformation();
            // A result whose isTrial is null counts as non-trial; a trial whose record was invalid
            // still counts as trial here.
            return trialInformation != null && Boolean.TRUE.equals(trialInformation.isIsTrial());
        } catch (Exception e) {
            // Any failure is treated as a non-trial environment, so the visitor ID gets hashed.
            logger.warn("Could not determine trial status; defaulting to non-trial (visitor id will be hashed): {}", e.getMessage());
            return false;
        }
    }

    private String getPendoAccountId(String username) {
        if (!StringUtils.isBlank(username) && username.contains("@")) {
            String domain = username.substring(username.lastIndexOf('@') + 1);
            return StringUtils.isBlank(domain) ? "Internal" : domain;
        }
        return "Internal";
    }

    /**
     * Hashes the visitor ID using SHA-256 hex digest, preserving the "@" domain separator:
     * the lower-cased username portion is replaced with its SHA-256 hex hash. Empty/null or
     * "unknown" visitor ids are returned unhashed.
     */
    private String hashVisitorId(String visitorId) {
        // The "unknown" fallback from getPendoJwt is passed through as is, so all unidentified
        // visitors share one plain id.
        if (StringUtils.isBlank(visitorId) || "unknown".equals(visitorId)) {
            return visitorId;
        }
        int atIndex = visitorId.lastIndexOf('@');
        // An index of 0 means the value starts with "@" and has no user part, so "@corp.io" is
        // hashed whole rather than kept as a domain.
        if (atIndex <= 0) {
            // No username portion to hash (not an email) — hash the whole value instead.
            visitorId = visitorId.toLowerCase();
            return sha256Hex(visitorId);
        }
        String username = visitorId.substring(0, atIndex).toLowerCase();
        String domain = visitorId.substring(atIndex + 1);
        // The result is 64 lowercase hex characters followed by "@" and the domain, so
        // getPendoAccountId on it would still find the domain.
        return sha256Hex(username) + "@" + domain;
    }

    private String sha256Hex(String input) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
            // HexFormat.of() uses lowercase digits with no separators, two characters per byte.
            return HexFormat.of().formatHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a mandatory algorithm on every JDK; this should never happen.
            throw new IllegalStateException("SHA-256 algorithm not available", e);
        }
    }

    /**
     * Used whenever no trial record could be found or read.
     */
    private TrialInformation createNonTrialInformation() {
        TrialInformation trialInfo = new TrialInformation();
        trialInfo.setIsTrial(false);
        return trialInfo;
    }

    /**
     * Marks the tenant as trial while leaving start date and day count unset, used when a record
     * exists but its content is unusable.
     */
    private TrialInformation createTrialInformationWithInvalidValues() {
        TrialInformation trialInfo = new TrialInformation();
        trialInfo.setIsTrial(true);
        return trialInfo;
    }

    /**
     * Joined with "/", so the relative name acts as a folder prefix in the bucket.
     */
    private static String getKey(String bucketRelativeName) {
        return String.format("%s/%s", bucketRelativeName, TRIAL_TENANT_INFORMATION_JSON);
    }

    private void setAllocationStartDate(JsonNode root, TrialValidator validator, TrialInformation trialInfo) {
        if (root.has(ALLOCATION_START_DATE_KEY)) {
            // asText turns a JSON number or boolean into its text, and trim removes surrounding
            // spaces before validation.
            String allocationStartTime = root.get(ALLOCATION_START_DATE_KEY).asText().trim();

            // Any result other than VALID clears the date.
            if (validator.validateAllocationStartDate(allocationStartTime) == TrialValidationResult.VALID) {
                trialInfo.setTrialStartDate(allocationStartTime);
                logger.debug("Set valid trial start date: {}", allocationStartTime);
            } else {
                logger.debug("Invalid {}, setting to null", ALLOCATION_START_DATE_KEY);
                trialInfo.setTrialStartDate(null);
            }
        } else {
            logger.debug("{} field is missing from JSON", ALLOCATION_START_DATE_KEY);
            trialInfo.setTrialStartDate(null);
        }
    }

    /**
     * Days are validated together with the raw start date because validity and expiry depend on
     * both.
     */
    private void setAllocationDays(JsonNode root, TrialValidator validator, TrialInformation trialInfo) {
        if (root.has(ALLOCATION_DAYS_KEY)) {
            // A numeric field such as "allocation_days": 30 becomes the string "30".
            String allocationDays = root.get(ALLOCATION_DAYS_KEY).asText().trim();

            // With days present but the start key absent, neither branch runs and the total days
            // are not assigned here.
            if (root.has(ALLOCATION_START_DATE_KEY)) {
                TrialValidationResult validationResult = validator.validateAllocationDays(allocationDays, root.get(ALLOCATION_START_DATE_KEY).asText().trim());
                if (validationResult == TrialValidationResult.VALID) {
                    logger.debug("Set valid trial total days: {}", allocationDays);
                    trialInfo.setTrialTotalDays(allocationDays);
                } else if (validationResult == TrialValidationResult.EXPIRED) {
                    logger.debug("{} {} is expired based on start date {}, setting to null",
                            ALLOCATION_DAYS_KEY, allocationDays, root.get(ALLOCATION_START_DATE_KEY).asText().trim());
                    // An expired record keeps its day count and sets the expiry flag, which
                    // parseJsonToTrialInformation checks first.
                    trialInfo.setIsExpired(true);
                    trialInfo.setTrialTotalDays(allocationDays);
                } else {
                    logger.debug("Invalid {} or missing valid {}, setting to null",
                            ALLOCATION_DAYS_KEY, ALLOCATION_START_DATE_KEY);
                    trialInfo.setTrialTotalDays(null);
                }
            }
        } else {
            logger.debug("{} field is missing from JSON", ALLOCATION_DAYS_KEY);
            trialInfo.setTrialTotalDays(null);
        }
    }

    private void setTrialExtended(JsonNode root, TrialValidator validator, TrialInformation trialInfo) {
        if (root.has(TRIAL_EXTENDED_KEY)) {
            String trialExtended = root.get(TRIAL_EXTENDED_KEY).asText().trim();
            // The validator decides which strings are acceptable; this method only maps an
            // accepted value to a boolean.
            TrialValidationResult validationResult = validator.validateTrialExtended(trialExtended);
            if (validationResult == TrialValidationResult.VALID) {
                // Only a case-insensitive "true" gives true, so "TRUE" is true and any other
                // accepted value is false.
                trialInfo.setTrialExtended("true".equalsIgnoreCase(trialExtended));
            } else {
                logger.debug("Invalid {} value: '{}', setting trialExtended to null", TRIAL_EXTENDED_KEY, trialExtended);
                trialInfo.setTrialExtended(null);
            }
        } else {
            logger.debug("{} field is missing from JSON, setting trialExtended to null", TRIAL_EXTENDED_KEY);
            trialInfo.setTrialExtended(null);
        }
    }
}
