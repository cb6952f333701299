/*
 * Maps product short names to product codes from the nameToProduct.json resource, and turns them
 * into installer file names or installer-matching regular expressions for images that come without
 * a descriptor. The singleton loads the map once, at construction. getInstaller splits an image
 * name into a short name and a version. getInstallerPattern starts instead from a product code.
 * Both take the prefix, OS postfix and extension from the same helpers, which are keyed on OS,
 * SaaS mode, agent code and old or new packaging.
 */
package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.CtmCli;
import com.zaldetra.controlm.services.provision.client.awsModel.ProductParams;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.ResourceLocator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NoDescriptorHelper {
    private static final ProvisionLogger logger = ProvisionLogger.getLogger(NoDescriptorHelper.class.getName());

    private static final String CONFIG_FILE_NAME = "nameToProduct.json";
    public static final String AGENT_GENERIC_PRODUCT_CODE = "FZ4";
    public static final String DR_PREFIX = "DR";

    /**
     * Unknown JSON fields are ignored, so config entries may carry more properties than
     * ProductParams declares.
     */
    private final ObjectMapper objectMapper =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    
    /**
     * Keyed by ProductParams.short_name; filled once by loadProducts and only read afterwards.
     */
    private Map<String, ProductParams> name2code;
    
    private static NoDescriptorHelper _NoDescriptorHelper = null;
    
    /**
     * Created lazily on first call; if loading fails the constructor throws, the field stays null
     * and the next call tries to load again.
     */
    public static NoDescriptorHelper inst() throws ProvisionException {
        if (_NoDescriptorHelper == null) {
            _NoDescriptorHelper = new NoDescriptorHelper();
        }
        return _NoDescriptorHelper;
    }

    NoDescriptorHelper() throws ProvisionException {
        loadProducts();
    }
	
	/**
	 * Package-private and non-final, so a subclass in this package can point loadProducts at
	 * another resource; note it is already called from the constructor.
	 */
	String getConfigFileName(){
		return CONFIG_FILE_NAME;
	}

    private static final String LOAD_ERROR_MESSAGE = "Unable to provision an image without a descriptor";

    private void loadProducts() throws ProvisionException {
        if (name2code == null) {
            name2code = new HashMap<>();
            logger.debug("Getting configuration for provision without a descriptor");
            URL confFile = ResourceLocator.getResource(getConfigFileName());
            if (confFile == null) {
                logger.debug("Unable to read config file '{}'", getConfigFileName());
                // A missing resource and an unreadable or malformed one both end in the same
                // message and code 9009, so callers cannot tell them apart.
                throw new ProvisionException(LOAD_ERROR_MESSAGE, 9009);
            }
            logger.debug("Loaded products from '{}'", confFile);

            try {
                List<ProductParams> data = objectMapper.readValue(confFile.toURI().toURL(), new TypeReference<List<ProductParams>>() {
                });
                for (ProductParams product : data) {
                    // Entries sharing a short_name overwrite each other, so the last one in the
                    // file wins.
                    name2code.put(product.short_name, product);
                }
            } catch (IOException | URISyntaxException e) {
                String.format("Failed to load products configuration from %s: %s", confFile, e);
                logger.debug("Failed to load products configuration from {}: {}", confFile, e);
                throw new ProvisionException(LOAD_ERROR_MESSAGE, 9009);
            }
        }
    }

    public String getProductCode(String productName) {
        String code=null;
        // Unknown names, and null, give null; getInstaller then returns the image name unchanged.
        ProductParams productParams = name2code.get(productName);
        if (productParams != null) {
            code = productParams.code;
        } else {
            logger.debug("Could not find a product named '{}'", productName);
        }

        return code;
    }

    public String getInstaller(String imageName) throws ProvisionException {
        OsHelper.getOS();
		// Uses the running platform and the SaaS setting reported by CtmCli.
		return getInstaller(imageName, OsHelper.getOS(), CtmCli.isEnvSaas());
	}
	
	public String getInstallerPattern(String productCode, OS os, boolean isSaas) throws ProvisionException {
		String installerPattern;
		
		// On-prem sites may hold either naming scheme, so the result is an alternation (old|new)
		// that matches both; SaaS gets the new pattern alone.
		if (isSaas) {
			// SaaS always uses the new package naming
			installerPattern = getInstallerPattern(productCode, os, true, true);
		} else {
			// Match both possibilities (old and new package naming)
			installerPattern = String.format("(%s|%s)", getInstallerPattern(productCode, os, false, false), getInstallerPattern(productCode, os, false, true));
		}
		return installerPattern;
	}
	
	private String getInstallerPattern(String productCode, OS os, boolean isSaas, boolean isNewPckg) throws ProvisionException {
		logger.debug("Getting installer pattern of '{}' at '{}' for {} - {} packages", productCode, os, isSaas ? "SaaS" : "On-Prem", isNewPckg ? "new" : "old");
		
		// If it's SaaS then it's always the new package
		isNewPckg = isSaas || isNewPckg;
		logger.debug("Getting installer pattern - {} packages", isNewPckg ? "new" : "old");

        String installerPattern = productCode;
        if (productCode == null) {
			logger.info("Product code is null", os);
        	throw new ProvisionException("An error has occurred, look in the log for more details. ", 9999);
        }
       
        boolean isAgent = isAgent(productCode);
        String prefix = getPrefix(productCode, os, isSaas, isAgent, isNewPckg);
        String postFix = getInstallerPostfix(os);
        String ext = getInstallerExtention(os, isAgent, isSaas, isNewPckg);
        
        // New packages name the product by its last three characters only.
        String modifiedProductCode = isNewPckg ? getPureProductCode(productCode) : productCode;

        logger.debug("Installer pattern details - isAgent '{}', prefix: '{}', postfix: '{}', extension: '{}', modified product code: '{}'", isAgent, prefix, postFix, ext, modifiedProductCode);

        
        installerPattern = String.format("(?i).*%s%s\\.\\d\\.\\d\\.\\d{2}\\.\\d{3}_%s.%s$", prefix, modifiedProductCode, postFix, ext);
        
        logger.debug("Returning installer pattern '{}'", installerPattern);
        
        return installerPattern;
    }

    private String getPureProductCode(String productCode) {
        String code = productCode;

        // ABCD becomes BCD; codes of three characters or fewer pass through unchanged.
        if (productCode.length() > 3) {
            code = productCode.substring(productCode.length() - 3);
        }
        
        logger.debug("Extracted pure product code '{}' from '{}'", code, productCode);
        return code;
    }

    /**
     * Get installer pattern for an IF package.
     * @param productCode product code
     * @throws ProvisionException exception
     * @return installer pattern
     */
    public String getIFInstallerPattern(String productCode) throws ProvisionException {
		logger.debug("Getting installer pattern for '{}'", productCode);
		
        String installerPattern = productCode;
        if (productCode == null) {
			logger.info("IF code is null");
        	throw new ProvisionException("An error has occurred, look in the log for more details. ", 9998);
        }
        
        // Unlike product patterns, this one has no (?i), no leading .* and no $ anchor, so case
        // handling and whole-string matching depend on how the caller applies it.
        installerPattern = String.format("IF%s\\.\\d\\.\\d\\.\\d{2}\\.zip", productCode);
        
        logger.debug("Returning installer pattern '{}'", installerPattern);
        
        return installerPattern;
    }

    private static String getPrefix(String productCode, OS os, boolean isSaas, boolean isAgent, boolean isNewPckg) {
        // DR is added only on-prem, only when the code does not already start with DR, and only
        // for the agent code or old packaging. For example, on-prem agent FZ4 gets DRFZ4, while
        // SaaS FZ4 stays FZ4.
        return (!isSaas && !productCode.startsWith(DR_PREFIX) && (isAgent || !isNewPckg)) ? DR_PREFIX : "";
    }

    String getInstaller(String imageName, OS os, boolean isSaas) throws ProvisionException {
        logger.debug("Getting installer for '{}' at '{}", imageName, os);
        String installerName = imageName;

        // Splits at the first dot only: the short name is before it and the whole version after
        // it; a name without a dot is returned as is.
        String[] parts = imageName.split("\\.", 2);
        if (parts.length > 1) {
            String code = getProductCode(parts[0]);
            if (code != null) {
                boolean isAgent = isAgent(code);
                String prefix = isAgent && !isSaas ? DR_PREFIX : "";
                String version = parts[1];
                String postFix = getInstallerPostfix(os);
                String ext = getInstallerExtention(os, isAgent, isSaas, true);
                installerName = String.format("%s%s.%s_%s.%s", prefix, code, version, postFix, ext);
            }
        }
        logger.debug("Returning installer '{}'", installerName);
        return installerName;
    }

	private boolean isAgent(String code) {
		// Only the generic agent code FZ4 counts as an agent.
		return AGENT_GENERIC_PRODUCT_CODE.equals(code);
	}

	private String getInstallerPostfix(OS os) throws ProvisionException {
		String postFix;
		switch (os) {
		    case WINDOWS:
		        postFix = "windows_x86_64";
		        break;
		        
		    case LINUX:
		        postFix = "Linux-x86_64";
		        break;
		        
		    case AIX:
		        postFix = "AIX";
		        break;
		        
		    // MAC, SOLARIS and UNDEFINED have no installer postfix and are rejected with code
		    // 9099.
		    default:
		        throw new ProvisionException(String.format("%s does not support provisioning without a descriptor file.", os), 9099);
		}
		return postFix;
	}
	
	private String getInstallerExtention(OS os, boolean isAgent, boolean isSaas, boolean isNewPckg) throws ProvisionException {
		String ext;
		switch (os) {
		    case WINDOWS:
		        // On-prem agent or old-style packages ship as zip archives; everything else ships
		        // as an exe installer.
		        ext = (isAgent || !isNewPckg) && !isSaas ? "zip" : "exe";
		        break;
		        
		    case LINUX:
		    case AIX:
		        // The same rule as Windows: on-prem agent or old packages are tar.Z archives,
		        // otherwise BIN installers.
		        ext = (isAgent || !isNewPckg) && !isSaas ? "tar.Z" : "BIN";
		        break;
		        
		    default:
		        throw new ProvisionException(String.format("%s does not support provisioning without a descriptor file.", os), 9099);
		}
		return ext;
	}
}
