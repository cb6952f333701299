/*
 * Connects the UI to the Jett service for one LLM provider setting, which is stored as a JSON
 * secret named JettProvider. A read pairs metadata fetched from Jett (loadMetadata, then
 * convertMetadata) with the stored config. It then replaces every config value whose metadata
 * field type is password with the KEEP_EXISTING marker. Saving and connectivity testing both load
 * the stored secret and merge the user's config into it, so a KEEP_EXISTING value leaves the
 * stored value untouched; saving writes the result back with update-then-add, while testing
 * encrypts it and sends it to Jett. Before every Jett call, the shared jettApi client is pointed
 * at the web server base URL plus /services-proxy, and the caller's token is taken from the
 * request.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.comm.CommonClient;
import com.zaldetra.controlm.services.server.comm.cms.CmsApi;
import com.zaldetra.controlm.services.server.configuration.AppContext;
import com.zaldetra.controlm.services.server.encrypt.EncryptionUtils;
import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClient;
import com.zaldetra.controlm.services.server.interfaces.comm.IConfigClientFactory;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.api.ApiException;
import io.swagger.api.NotFoundException;
import io.swagger.em_gen_ai.client.api.JettApi;
import io.swagger.em_gen_ai.client.model.ProviderConfDataToCheck;
import io.swagger.em_gen_ai.client.model.ProviderMetadataObject;
import io.swagger.model.ProviderField;
import io.swagger.model.ProviderProperties;
import io.swagger.model.ProviderPropertiesObject;
import io.swagger.model.ProviderSection;
import io.swagger.model.SuccessData;

import jakarta.servlet.http.HttpServletRequest;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.web.accept.MediaTypeFileExtensionResolver;

@Service
public class JettProvidersService {

    private final Logger log = LoggerFactory.getLogger(JettProvidersService.class.getName());

     // Secret name for JETT Provider configuration
     private static final String SECRET_NAME = "JettProvider";


	/**
	 * Gives the per-request config client used for every secret read and write.
	 */
	@Autowired
	IConfigClientFactory clientFactory;
	
	/**
	 * Supplies the web server base URL from which getBasePath builds the Jett address.
	 */
	@Autowired
	ConfigUtils configUtils;

    // Jett API client for provider operations
    private final JettApi jettApi = new JettApi();
    
    @Autowired
    private MediaTypeFileExtensionResolver mediaTypeFileExtensionResolver;
    

    /**
     * Get Jett LLM provider configuration with masked password field based on type
     * 
     * @param language the language of the UI schema
     * @param request the HTTP servlet request
     * @return ProviderPropertiesObject containing provider metadata from the Jett API with masked passwords
     * @throws ApiException if retrieval fails
     */
    public ProviderPropertiesObject getJettLlmProviderWithMaskedPasswords(String language, HttpServletRequest request) throws ApiException {
        log.info("Retrieving Jett LLM Provider with masked passwords");
        
        ProviderPropertiesObject providerPropertiesObject = new ProviderPropertiesObject();
        
        // Metadata failures abort the whole call, while a missing or blank secret only costs the
        // config part.
        try {
            // Load provider metadata from the Jett API and convert it to ProviderPropertiesObject format
            ProviderMetadataObject providerMetadataFromUiSchema = loadMetadata(language,request);
            ProviderPropertiesObject convertedMetadata = convertMetadata(providerMetadataFromUiSchema);
            providerPropertiesObject.setMetadata(convertedMetadata.getMetadata());
            
            // Now try to get actual provider data from secret store
            try {
                ProviderPropertiesObject providerData = getProviderFromSecretStore(request);
                
                // Config must be in place before masking, because masking matches config names
                // against the metadata field ids set just above.
                providerPropertiesObject.setConfig(providerData.getConfig());
                
                // Mask the password values in config for display (replace with KEEP_EXISTING if type is "password")
                maskPasswordFieldsInProvider(providerPropertiesObject);
                
            } catch (NotFoundException e) {
                log.warn("Failed to get provider data. Message: {}", e.getMessage());
                // Nothing usable is stored yet, so the form metadata is still returned, with an
                // empty config list.
                providerPropertiesObject.setConfig(new ArrayList<>());
            }

            return providerPropertiesObject;
            
        } catch (ApiException e) {
            // Re-throw ApiException as-is (preserves original error codes)
            throw e;
        } catch (Exception e) {
            log.error("Failed to get provider data. Message: {}", e.getMessage());
            // Any other failure, such as malformed JSON in the secret, becomes a 500 whose message
            // has the original cause appended.
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to get Jett provider data" + e.getMessage());
        }
    }

    /**
     * Save Jett LLM provider configuration to secret store
     * 
     * @param provider the provider configuration to save
     * @param request the HTTP servlet request
     * @param annotation the annotation for the operation
     * @throws ApiException if save fails
     */
    public void saveJettLlmProvider(ProviderPropertiesObject provider, HttpServletRequest request, Annotation annotation) throws ApiException {
        log.info("Saving Jett LLM Provider to secret store");
        
        try {
            // This object is what gets serialized. It receives a config only in the not-found
            // branch or after a merge, so when either side is empty no merge runs and it holds
            // only what the not-found branch set, if anything.
            ProviderPropertiesObject finalProviderObject = new ProviderPropertiesObject();
            
            // First, try to get existing provider data from secret store
            ProviderPropertiesObject storedProviderData = new ProviderPropertiesObject();
            try {
                storedProviderData = getProviderFromSecretStore(request);
            } catch (NotFoundException e) {
                log.warn("Provider data not found in db, using default configuration. Message: {}", e.getMessage());
                // With no stored secret, the user's config is written exactly as given, including
                // any KEEP_EXISTING values.
                if (provider != null) {
                    finalProviderObject.setConfig(provider.getConfig());
                }
            }
            
            // If we have both user input config and stored config, merge them
            if (provider != null && provider.getConfig() != null && !provider.getConfig().isEmpty() 
                && storedProviderData != null && storedProviderData.getConfig() != null && !storedProviderData.getConfig().isEmpty()) {
                
                // Use the stored config as base
                
                // Update the stored config with user input values
                for (ProviderProperties userConfig : provider.getConfig()) {
                    // Add fields that are not yet present in the stored config
                    if (userConfig.getName() != null && !"KEEP_EXISTING".equals(userConfig.getValue())
                        && storedProviderData.getConfig().stream().noneMatch(c -> userConfig.getName().equals(c.getName()))) {
                        // Example: stored [apiKey=abc, model=m1] and input [apiKey=KEEP_EXISTING,
                        // model=m2, region=eu] give [apiKey=abc, model=m2, region=eu]. region is
                        // appended here because no stored entry has that name.
                        storedProviderData.getConfig().add(userConfig);
                        continue;
                    }
                    // Reached for names already stored, for null names, and for new names whose
                    // value is KEEP_EXISTING. The last kind is skipped by the next check, so a
                    // KEEP_EXISTING field that is absent from storage is never saved.
                    String userValue = userConfig.getValue();
                    
                    // If user input value is "KEEP_EXISTING", keep the existing value
                    if ("KEEP_EXISTING".equals(userValue)) {
                        log.debug("Keeping existing value for field: {}", userConfig.getName());
                        continue;
                    }
                    
                    // For other values, update the stored config
                    // Find the corresponding stored config by name and update its value
                    for (ProviderProperties storedConfig : storedProviderData.getConfig()) {
                        // Only the first stored entry with a matching name is updated. A null user
                        // name matches nothing, so such an entry changes nothing.
                        if (userConfig.getName() != null && userConfig.getName().equals(storedConfig.getName())) {
                            storedConfig.setValue(userValue);
                            log.debug("Updated field: {} with new value", userConfig.getName());
                            break;
                        }
                    }
                }
                
                // The merged list is the freshly read stored object changed in place, so stored
                // fields the user did not send stay as they were.
                finalProviderObject.setConfig(storedProviderData.getConfig());
            }
            
            // A default ObjectMapper writes null properties too, unlike the NON_NULL mapper in
            // convertMetadata.
            ObjectMapper objectMapper = new ObjectMapper();
                String json = objectMapper.writeValueAsString(finalProviderObject);
            
            IConfigClient client = clientFactory.getClientInstance(request);
            
            try {
                // Try to update existing secret
                log.debug("Trying to update");
                // Update is tried first. A NotFoundException means no secret exists yet, so it is
                // added instead, and a failure in addSecret reaches the outer handlers.
                client.updateSecret(request, SECRET_NAME, json, annotation);
                log.info("Successfully updated Jett LLM Provider: {}", SECRET_NAME);
            } catch (NotFoundException e) {
                log.warn(e.getMessage());
                log.debug("Jett provider entry not exists, creating new entry");
                // If secret doesn't exist, create new one
                client.addSecret(request, SECRET_NAME, json, annotation);
                log.info("Successfully saved Jett LLM Provider: {}", SECRET_NAME);
            }
            
        } catch (ApiException e) {
            // Re-throw ApiException as-is (preserves original error codes)
            throw e;
        } catch (Exception e) {
            log.error("Failed to save provider to secret store. Message: {}", e.getMessage());
            // Non-ApiException failures become a 500 whose message leaves out the cause, which
            // only goes to the log.
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to save provider connection");
        }
    }
    
    /**
     * Get provider data from secret store
     * 
     * @param request the HTTP servlet request
     * @return ProviderPropertiesObject containing provider data from secret store
     * @throws Exception if retrieval fails or secret not found
     */
    private ProviderPropertiesObject getProviderFromSecretStore(HttpServletRequest request) throws Exception {
        // Null or whitespace-only secret content is reported as NotFoundException, which every
        // caller treats as "nothing stored" rather than as an error.
        IConfigClient client = clientFactory.getClientInstance(request);
        String response = client.getSecret(request, SECRET_NAME);
        
        if (response != null && !response.trim().isEmpty()) {
            ObjectMapper objectMapper = new ObjectMapper();
            // A malformed secret makes Jackson throw here, and callers turn that into a 500.
            return objectMapper.readValue(response, new TypeReference<ProviderPropertiesObject>() {});
        } else {
            throw new NotFoundException("Provider data not found or empty for secret: " + SECRET_NAME);
        }
    }

    
    /**
     * Convert ProviderMetadataObject to ProviderPropertiesObject format using Jackson
     * 
     * @param sourceMetadata the source metadata from Jett API
     * @return ProviderPropertiesObject with metadata in target format
     * @throws ApiException if conversion fails
     */
    public ProviderPropertiesObject convertMetadata(ProviderMetadataObject sourceMetadata) throws ApiException {
        // A null result from Jett becomes a 500 here rather than a NullPointerException further
        // on.
        if (sourceMetadata == null) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Metadata from Jett API is null");
        }
        
        try {
            // The conversion writes the Jett model to JSON and reads it back as the API model,
            // because both share one JSON shape. A fresh ObjectMapper fails on properties the
            // target does not declare, so any extra source field ends in a 500.
            ObjectMapper objectMapper = new ObjectMapper();
            // Leaving nulls out means an absent source field leaves the target property as
            // constructed rather than forcing it to null.
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            
            // Convert source metadata to JSON string
            String json = objectMapper.writeValueAsString(sourceMetadata);
            
            // Read JSON string into target metadata type
            ProviderPropertiesObject metadata = objectMapper.readValue(json, new TypeReference<ProviderPropertiesObject>() {});
            
            log.debug("Successfully converted provider metadata from Jett API format to internal format");
            return metadata;
            
        } catch (Exception e) {
			log.error("Failed to convert metadata: {}", e.getMessage());
			throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR,"Failed to convert provider metadata: " + e.getMessage());
		}
    }

    /**
     * Load provider metadata from Jett API
     * 
     * @param language the language of the UI schema
     * @param request the HTTP servlet request
     * @return ProviderMetadataObject containing metadata from Jett API
     * @throws Exception if loading fails
     */
    public ProviderMetadataObject loadMetadata(String language, HttpServletRequest request) throws Exception {
        // The base path is set on the shared client before each call. If getBasePath failed, it is
        // null at this point.
        String basePath = getBasePath();
        log.debug("Setting Jett API base path to: {}", basePath);
        jettApi.getApiClient().setBasePath(basePath);
        
        SSLContext sslContext = jettApi.getApiClient().getHttpClient().getSslContext();
        ignoreCertificateValidation(sslContext);
        
        // Retrieve token from request
        String emToken = CommonClient.tryGetTokenFromRequest(request);
        log.debug("Retrieved EM token from request");
        
        // Call Jett API to get provider metadata
        log.debug("Requesting provider metadata from Jett API");
        // The request's token is passed through as Jett's credential, and language selects the UI
        // schema's language. A null result is later rejected by convertMetadata.
        ProviderMetadataObject response = jettApi.getUiSchema(emToken, language);
        
        log.info("Successfully loaded provider metadata from Jett API");
        return response;
    }

    
    /**
     * Mask password fields in provider config by replacing values with KEEP_EXISTING
     * 
     * @param provider the provider data with metadata and config
     */
    private void maskPasswordFieldsInProvider(ProviderPropertiesObject provider) throws ApiException {
        // Expects config to be filled in already, since values are matched to metadata fields by
        // name.
        if (provider.getMetadata() == null) {
            log.warn("Metadata is null, skipping password masking");
            return;
        }

        int maskedCount = 0;
        List<ProviderSection> metadata = provider.getMetadata();
        
        // Navigate through metadata to find password fields
        if (metadata != null && provider.getConfig() != null) {
            // For each field whose type reads "password" (case ignored), the first config entry
            // named like the field id gets KEEP_EXISTING. For example, field {id: apiKey, type:
            // password} turns apiKey=abc into apiKey=KEEP_EXISTING, and a later duplicate apiKey
            // entry is left as is.
            for (ProviderSection section : metadata) {
                if (section.getFields() != null) {
                    for (ProviderField field : section.getFields()) {
                        // Check if field type is "password"
                        if (field.getType() != null && "password".equalsIgnoreCase(field.getType().toString())) {
                            String fieldId = field.getId();
                            
                            // Find corresponding config and replace value with KEEP_EXISTING
                            for (ProviderProperties config : provider.getConfig()) {
                                if (fieldId != null && fieldId.equals(config.getName())) {
                                    config.setValue("KEEP_EXISTING");
                                    maskedCount++;
                                    break; // Move to next field once found
                                }
                            }
                        }
                    }
                }
            }
        }
        if (maskedCount > 0) {
            log.debug("Masked {} password fields", maskedCount);
        }
    }

    /**
     * Trigger Jett to reload provider configuration data
     * 
     * This method calls the Jett API to reload provider data
     * 
     * @param request the HTTP servlet request
     * @return SuccessData containing success message
     * @throws Exception if the reload operation fails
     */
    public SuccessData triggerJettForConfigurationUpdate(HttpServletRequest request) throws Exception {
        log.info("Triggering Jett for configuration update");
        
        // Set Jett API base path
        String basePath = getBasePath();
        log.debug("Setting Jett API base path to: {}", basePath);
        jettApi.getApiClient().setBasePath(basePath);
        
        // Configure SSL context for the Jett API connection
        SSLContext sslContext = jettApi.getApiClient().getHttpClient().getSslContext();
        ignoreCertificateValidation(sslContext);
        
        // Retrieve token from request
        String emToken = CommonClient.tryGetTokenFromRequest(request);
        log.debug("Retrieved EM token from request");
        
        // Call Jett API to reload data
        log.debug("Sending reload data request to Jett API");
        // Jett's reply has its own SuccessData type; only its message is carried into the API
        // model returned to the caller.
        io.swagger.em_gen_ai.client.model.SuccessData response = jettApi.reloadData(emToken); 
        
        // Convert response to model SuccessData and return it
        SuccessData successData = new SuccessData();
        successData.setMessage(response.getMessage());
        
        log.info("Successfully triggered Jett for configuration update. Message: {}", response.getMessage());
        return successData;
    }

    /**
     * Test Jett provider configuration connectivity
     * 
     * This method calls the Jett API to test provider configuration
     * 
     * @param request the HTTP servlet request
     * @param data the provider configuration to test
     * @return SuccessData containing success message from Jett API
     * @throws Exception if the test operation fails
     */
    public SuccessData testJettProviderConfiguration(HttpServletRequest request, ProviderPropertiesObject data) throws Exception {
        log.info("Testing Jett provider configuration");
        
        // Built with the same merge as saveJettLlmProvider, so the test runs against exactly what
        // a save would store, without writing anything.
        ProviderPropertiesObject finalProviderObject = new ProviderPropertiesObject();
        
        // Unlike saving, any failure while preparing, ApiException included, is rewrapped as a 500
        // with the cause's message appended.
        try {
            // First, try to get existing provider data from secret store
            ProviderPropertiesObject storedProviderData = new ProviderPropertiesObject();
            try {
                storedProviderData = getProviderFromSecretStore(request);
            } catch (NotFoundException e) {
                log.warn("Provider data not found in db, using default configuration. Message: {}", e.getMessage());
                if (data != null) {
                    finalProviderObject.setConfig(data.getConfig());
                }
            }
            
            // If we have both user input config and stored config, merge them
                if (data != null && data.getConfig() != null && !data.getConfig().isEmpty() 
                    && storedProviderData != null && storedProviderData.getConfig() != null && !storedProviderData.getConfig().isEmpty()) {
                
                // Use the stored config as base
                
                // Update the stored config with user input values
                for (ProviderProperties userConfig : data.getConfig()) {
                    // Add fields that are not yet present in the stored config
                    if (userConfig.getName() != null && !"KEEP_EXISTING".equals(userConfig.getValue())
                        && storedProviderData.getConfig().stream().noneMatch(c -> userConfig.getName().equals(c.getName()))) {
                        storedProviderData.getConfig().add(userConfig);
                        continue;
                    }
                    String userValue = userConfig.getValue();
                    
                    // If user input value is "KEEP_EXISTING", keep the existing value
                    if ("KEEP_EXISTING".equals(userValue)) {
                        log.debug("Keeping existing value for field: {}", userConfig.getName());
                        continue;
                    }
                    
                    // For other values, update the stored config
                    // Find the corresponding stored config by name and update its value
                    for (ProviderProperties storedConfig : storedProviderData.getConfig()) {
                        if (userConfig.getName() != null && userConfig.getName().equals(storedConfig.getName())) {
                            storedConfig.setValue(userValue);
                            log.debug("Updated field: {} with new value", userConfig.getName());
                            break;
                        }
                    }
                }
                
                finalProviderObject.setConfig(storedProviderData.getConfig());
                }            
        } catch (Exception e) {
            log.error("Failed to prepare provider configuration for testing. Message: {}", e.getMessage());
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to prepare provider configuration for testing" + e.getMessage());
        }

        // Set Jett API base path
        String basePath = getBasePath();
        log.debug("Setting Jett API base path to: {}", basePath);
        jettApi.getApiClient().setBasePath(basePath);
        
        // Configure SSL context for the Jett API connection
        SSLContext sslContext = jettApi.getApiClient().getHttpClient().getSslContext();
        ignoreCertificateValidation(sslContext);
        
        // Retrieve token from request
        String emToken = CommonClient.tryGetTokenFromRequest(request);
        log.debug("Retrieved EM token from request");
        
        // Prepare the connectivity check request with encrypted data
        ProviderConfDataToCheck providerPropertiesObject = new ProviderConfDataToCheck();
        
        // Serialize finalProviderObject to JSON
    	ObjectMapper objectMapper = new ObjectMapper();
        // The merged config is serialized, passed to EncryptionUtils.encryptSecret with the EM
        // version, and base64 encoded into the request's config string.
        String json = objectMapper.writeValueAsString(finalProviderObject);
        log.debug("Serialized provider configuration to JSON");

        // Get EM version
        String emVersion = getEmVersion(request);
        log.debug("Retrieved EM version: {}", emVersion);

        // Encrypt JSON and base64 encode the result
        String encryptedData = Base64.getEncoder().encodeToString(EncryptionUtils.encryptSecret(json, emVersion));
        log.debug("Encrypted provider configuration data");

        providerPropertiesObject.setConfig(encryptedData);
        
        // Call Jett API to test provider connectivity
        log.debug("Sending test connectivity request to Jett API");
        // This call sits outside the try, so its failures propagate unchanged.
        io.swagger.em_gen_ai.client.model.SuccessData response = jettApi.testConnectivity(providerPropertiesObject, emToken); 
        
        // Convert response to model SuccessData and return it
        SuccessData successData = new SuccessData();
        successData.setMessage(response.getMessage());
        
        log.info("Successfully tested Jett provider configuration. Message: {}", response.getMessage());
        return successData;
    }
    
    

    public static void ignoreCertificateValidation(SSLContext sslContext) throws KeyManagementException, NoSuchAlgorithmException {
        HttpsURLConnection.setDefaultSSLSocketFactory(getTrustedSocketFactory(sslContext));
    }

    public static SSLSocketFactory getTrustedSocketFactory(SSLContext sslContext) throws NoSuchAlgorithmException, KeyManagementException {
        sslContext.init(null, null,  new SecureRandom());
        return sslContext.getSocketFactory();
    }

    static TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {
            return null;
        }

        public void checkClientTrusted(X509Certificate[] certs, String authType) {
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) {
        }
    }};


	/**
	 * Builds the Jett address as the web server base URL plus /services-proxy. A failure is logged
	 * and null is returned instead of thrown.
	 */
	private String getBasePath() {
		String basePath = null;
		try {
			log.info("Retrieving base path for Jett API from configuration");
			basePath = this.configUtils.getWebServerBaseUrl()+"/services-proxy";
			log.debug("Constructed base path for Jett API: {}", basePath);
		} catch (Exception e) {
			log.error("Failed to retrieve base path for Jett API. Message: {}", e.getMessage());
			e.printStackTrace();
		}
		
		return basePath;
	}

        /**
     * @param request the HTTP servlet request
     * @return The EM version
     * @throws ApiException if the EM version cannot be retrieved
     */
    public String getEmVersion(HttpServletRequest request) throws ApiException {
        // CmsApi is looked up from the application context on every call. A failure in the lookup
        // or in the version call becomes a 500 that includes the cause's message.
        try{
            return AppContext.getBean(CmsApi.class).getEmVersion(request);
        } catch (Exception e) {
            throw new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, "Failed to get Control-M/Enterprise Manager version. " + e.getMessage());
        }
    }

}
