/*
 * Holds one shared record of where the local repositories for installers and for application
 * artifacts (descriptors) are, whether the repository is a SaaS one, and whether a local
 * repository should be used at all. validate() chooses the source in a fixed order: an EM
 * repository named on the command line, then ctm-cli environment parameters, then the EM default
 * repository. The first source that applies fills the fields. Until validate has run, the getters
 * return null or false. doesImageExist lists descriptor files under the artifacts location to
 * check for the requested image, and skips the check for http locations.
 */
package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.CtmCli;
import com.zaldetra.controlm.services.provision.ImageDescriptorFilter;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.ApiException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.ImagesUtil;

import io.swagger.model.ProvisionRepo;
import io.swagger.model.StringListResult;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

public class LocalRepoConfiguration {

	private static final ProvisionLogger logger = ProvisionLogger.getLogger(LocalRepoConfiguration.class.getName());
	public static final String HTTP_PREFIX = "http";
	private static String HOWTO_SPECIFY_DEFAULT_LOCAL_REPOS_FROM_EM = "'ctm provision repository::set <repoName>'";
	private static String HOWTO_SPECIFY_LOCAL_REPOS_FROM_EM_VIA_COMMAND_LINE = "-r\\--imageRepo command line option";
	public static String HOWTO_SPECIFY_LOCAL_REPOS_FROM_EM = String.format("%s or %s", HOWTO_SPECIFY_DEFAULT_LOCAL_REPOS_FROM_EM,	HOWTO_SPECIFY_LOCAL_REPOS_FROM_EM_VIA_COMMAND_LINE);
	private static final String DESCRIPTORS_SUB_DIR = "descriptors";
	private static final CliOptionsDescriptor CliOptionsInst = CliOptionsDescriptor.inst();
	/**
	 * Created eagerly and returned by inst(), so every caller shares the fields that validate
	 * sets.
	 */
	private static final LocalRepoConfiguration _localRepoConfig = new LocalRepoConfiguration();
	
	private String localRepoForAppArtifacts = null;
	private String localRepoForInstallers = null;
	/**
	 * Only ever set to true, from the EM repository flag or the ctm-cli parameters; nothing here
	 * resets it.
	 */
	private boolean isSaas = false;
	private boolean shouldUseLocalRepo = false;
	
	//validates the local repo prams:
	//case 1: is there are relevant EXT flags from ctm-cli (EXT_AUTO_DEPLOY, EXT_APPLICATION_ARTIFACTS_JSON_URL)?
	//case 2: does the user run with --imageRepo from command line ?
	//case 3: are we having a default local repo specified in EM ?
	public boolean validate() throws Exception {
		// Only true is ever returned; every failure leaves through the rethrown exception instead.
		boolean isValid = false;
		try {
			String repoName = CliOptionsInst.getImageRepoEM(); // if command line specified, the repoName won't be null.
			// A command-line repository wins even when the ctm-cli environment parameters or an EM
			// default also exist.
			if (repoName != null && !repoName.isEmpty()) {//case 2
				logger.info("A local repository stored in EM ('{}') was specified (via {})", repoName, HOWTO_SPECIFY_LOCAL_REPOS_FROM_EM_VIA_COMMAND_LINE);
				validateRepoFromEM(repoName);
				shouldUseLocalRepo = true;
			}
			else if (CliOptionsInst.doOnpremLocalRepoParamsExist()) {//case 1
				logger.info("A local repository was specified via ctm-cli environment variables (EXT_AUTO_DEPLOY, EXT_APPLICATION_ARTIFACTS_JSON_URL)");
				validateLocalRepoFromCtmCliEnv();
				shouldUseLocalRepo = true;
			}
			else {//case 3
				repoName = CliOptionsInst.getDefaultImageRepoEM();
				if (repoName != null && !repoName.isEmpty()) {
					logger.info("A local repository stored in EM ('{}') was specified (via {})", repoName, HOWTO_SPECIFY_DEFAULT_LOCAL_REPOS_FROM_EM);	
					validateRepoFromEM(repoName);
					shouldUseLocalRepo = true;
				}
			}
			//if we got here, no exception was thrown
			if (shouldUseLocalRepo) {
				logger.info("Local Repository For Installers: {}",localRepoForInstallers);
				if (localRepoForAppArtifacts != null) {
					logger.info("Local Repository For App Artifacts: {}",localRepoForAppArtifacts);
				}
				else {
					logger.debug("Going to provision without App Artifacts (descriptors)");
				}
			}
			else {
				logger.debug("No local repository was specified");//having no local repos is supported as well
			}		
		}
		catch (Exception e){
			logger.debug("Local repository validation failed: ", e);
			logger.error("Local repository validation failed");
			System.err.println("Local repository validation failed. Reason: "+e.getMessage());
			throw e;
		}
		isValid = true;
		return isValid;
	}

	private void validateLocalRepoFromCtmCliEnv() throws Exception {
		localRepoForInstallers = CliOptionsInst.getLocalRepoForInstallers();
		localRepoForAppArtifacts = CliOptionsInst.getLocalRepoForAppArtifacts();
		isSaas = CliOptionsInst.isLocalRepoSaaS();

		// An installers location without an artifacts location is accepted, since provisioning
		// then runs without descriptors. An artifacts location without an installers location is
		// rejected.
		if (localRepoForInstallers == null && localRepoForAppArtifacts != null) {
			throw new Exception(String.format("When specifying %s, %s should be specified as well.", "localRepoForAppArtifacts", "localRepoForAutoDeploy"));
		}
	}
	
	private void validateRepoFromEM(final String repoName) throws Exception {
		ProvisionRepo provisionRepo = CtmCli.getProvisionRepo(repoName);
		this.localRepoForInstallers = provisionRepo.getLocation();
		this.localRepoForAppArtifacts = String.format("%s%s%s", provisionRepo.getLocation(), File.separator, DESCRIPTORS_SUB_DIR);
		if (Boolean.TRUE.equals(provisionRepo.isHelixRepo())) {
			this.isSaas = true;
		}
	}
	
	
        public static LocalRepoConfiguration inst() {
                return _localRepoConfig;
        }
        
        public boolean shouldLocalRepoBeUsed() {
        	return this.shouldUseLocalRepo;
        }

        public boolean wasLocalRepoForAppArtifactsSpecified() { 
                // An empty string counts as not specified, even though getLocalRepoForAppArtifacts
                // would still return it.
                return this.localRepoForAppArtifacts != null && !this.localRepoForAppArtifacts.isEmpty();
        }

        public String getLocalRepoForAppArtifacts() {
                return this.localRepoForAppArtifacts; 
        }
        
        public String getLocalRepoForInstallers() {
     	   return this.localRepoForInstallers; 
        }

        public boolean isLocalRepoSaas() {
            return this.isSaas;
        }

    	public String getUrlSeperator(){
    		return isInFileSystem(getLocalRepoForInstallers()) ? File.separator : "/";//can be file:// or http:// 
    	}

    	public static boolean isOverHttp(final String location){
    		return location.startsWith(HTTP_PREFIX);
    	}

    	public static boolean isInFileSystem(final String location){
    		return location.startsWith("file://");
    	}

        public boolean doesImageExist() throws Exception {
        	String repoDataUrl = inst().getLocalRepoForAppArtifacts();
        	final String imageName = CliOptionsDescriptor.inst().getImageName();
        	
			if (repoDataUrl != null) {
				boolean doesExist;
				if (!repoDataUrl.toLowerCase(Locale.ROOT).startsWith(LocalRepoConfiguration.HTTP_PREFIX)) {
					// A null version disables version filtering, so every descriptor for the OS is
					// listed.
					StringListResult imageList = this.getImageList(CliOptionsDescriptor.inst().getOs(), null, repoDataUrl);
					
					logger.debug("doesImageExist - ImagesUtil.concatOSToImageName(imageName): {}", ImagesUtil.concatOSToImageName(imageName));
					debugPrintoutImageList(imageList);
					
					// Either the bare image name or the name with the OS added by
					// ImagesUtil.concatOSToImageName counts as a hit.
					doesExist = imageList.contains(imageName) || imageList.contains(ImagesUtil.concatOSToImageName(imageName));
				}
				else {
					logger.debug("Image existence is not verified for local repository which is accessed via http.");
					doesExist = true;
				}
				return doesExist; 
			}
			logger.debug("Local repo url is null!");
			throw new Exception("Local repo url is null!");
        }
	
        /**
         * Converts the repository URI to a directory, lists the descriptor files accepted by
         * ImageDescriptorFilter for the OS, and returns their names without ".json", optionally
         * filtered by version.
         */
        StringListResult getImageList(String os, String version, final String repoDataUrl) throws ApiException {
        	
        	StringListResult imageList = new StringListResult(); 
        	
			try {
				logger.debug("repoDataUrl: {}", repoDataUrl);
				File descFolder = new File(new URI(repoDataUrl));
				logger.debug("searching folder {}", descFolder.getAbsoluteFile());
				// list returns null when the path is not a readable directory. The result is then
				// just an empty list.
				String[] files = descFolder.list(new ImageDescriptorFilter(os));
				if (files != null ) {
					for (String currFileName : files) {
						// Removes the ".json" ending, e.g. "img_linux.json" becomes "img_linux".
						String relevant = currFileName.replaceAll(".json", "");
						// A null version, "*" or "all" keeps every name. Any other value keeps
						// only names containing it, e.g. "9.0" keeps "img_9.0.21".
						if (version == null || "*".equals(version) || "all".equals(version) || relevant.contains(version)){
							imageList.add(relevant);
						} else { 
							logger.debug("descriptor file {} was not added because of the fileter {}", relevant, version);
						}
						logger.debug("found relevant image descriptor: {}" , relevant);
					}
				}
			} catch (URISyntaxException e) {
				logger.debug("Could not get images list due to: {}", e.getMessage());
				// Only URI parse failures are turned into an ApiException with status 500.
				throw new ApiException(500, String.format("Could not get images list for operating system '%s' and location '%s'", os, repoDataUrl));
			}
			return imageList;
		}
        
        private void debugPrintoutImageList(final StringListResult imageList) {
        	logger.debug("debugPrintoutImageList - starts");
    		imageList.forEach( image -> logger.debug(image) );
    		logger.debug("debugPrintoutImageList - ends");    		
        }
}
