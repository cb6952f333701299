/*
 * Resolves and downloads the artifacts used to provision an image in SaaS mode: the descriptor
 * JSON, the product config, silent install files and installer packages. Each comes either from a
 * configured local repository or from remote storage, reached through a ctm environment CLI or by
 * building the S3 URL directly. The descriptor URL and the descriptor content are resolved once
 * and cached in fields. The product-config, silent-file and installation URLs are all derived from
 * the descriptor URL by regex replacement. Dot-separated image names are split into short name,
 * version and OS, and installer file names into code, version and OS; these parts drive version
 * lookup and the translation map. The class also sets the agent logical name, fetches agent tokens
 * and maps product codes.
 */
package com.zaldetra.controlm.services.provision.deliveryMode;

import com.zaldetra.controlm.services.provision.AwsClient;
import com.zaldetra.controlm.services.provision.CliCommand;
import com.zaldetra.controlm.services.provision.CommandCallbackSaveAllOutput;
import com.zaldetra.controlm.services.provision.CtmCli;
import com.zaldetra.controlm.services.provision.Ctmcfg;
import com.zaldetra.controlm.services.provision.Downloader;
import com.zaldetra.controlm.services.provision.EMComponent;
import com.zaldetra.controlm.services.provision.EMComponentInstallersProviderForSaaS;
import com.zaldetra.controlm.services.provision.GetDescriptorURL;
import com.zaldetra.controlm.services.provision.OsActions.OsActions;
import com.zaldetra.controlm.services.provision.SilentFile;
import com.zaldetra.controlm.services.provision.TranslationMap;
import com.zaldetra.controlm.services.provision.client.awsModel.ProductInfo;
import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.descriptor.DescriptorUtils;
import com.zaldetra.controlm.services.provision.entity.APIRestActionEnum;
import com.zaldetra.controlm.services.provision.exception.CtmCliException;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.LocalRepoConfiguration;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.helpers.S3RepoForSaaSHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.ImagesUtil;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;

import io.swagger.model.SuccessData;
import io.swagger.model.TokenDataResponse;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SaasDeliveryMode implements DeliveryModeImpl {
	private static final String IMAGE_PREFIX = "descriptor_";
	/**
	 * Once non-null, returned as is by getDescriptorFileContentAsString, even if the image-name
	 * option is read differently later.
	 */
	private String descriptorContent;
	/**
	 * Set on the first getDescriptorUrl call and reused afterwards; the config, silent-file and
	 * installation URLs are all rewritten from it.
	 */
	private URL descriptorUrl;
	static final ProvisionLogger logger = ProvisionLogger.getLogger(SaasDeliveryMode.class.getName());

	/**
	 * Ordinals matter: splitImageName indexes a split array by ordinal for names with at most two
	 * parts. For "rka.RHL", SHORT_NAME gives "rka" and OS gives "RHL", while VERSION (index 2)
	 * throws ArrayIndexOutOfBoundsException, which callers read as "no version".
	 */
	enum ImagePart {
		SHORT_NAME,
		OS,
		VERSION;
	}


	/**
	 * Returns the cached text if present. Otherwise it reads <app-artifacts
	 * repo><separator><image>.json from the local repo, or the resolved descriptor URL decoded as
	 * UTF-8.
	 */
	@Override
	public String getDescriptorFileContentAsString() throws IOException {
		if(descriptorContent != null) {
			logger.debug("SaaS descriptor content was already loaded, returning the previous loaded data");
			return descriptorContent;
		}
		if(LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
			String imageName = CliOptionsDescriptor.inst().getImageName();
			String descriptorUrlStr = String.format("%s%s%s%s", LocalRepoConfiguration.inst().getLocalRepoForAppArtifacts(),
					LocalRepoConfiguration.inst().getUrlSeperator(), imageName, ".json");
			descriptorContent = DescriptorUtils.getDescriptorFileContentAsString(descriptorUrlStr);
		} else {
			logger.debug("trying to get the descriptor file {} from SaaS repo",CliOptionsDescriptor.inst().getImageName());
			try {
				URL u = getDescriptorUrl();

				try (InputStream in = u.openStream()) {
					descriptorContent = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				}
				logger.debug("descriptor content is :" + descriptorContent);
			} catch(CtmCliException e) {
				throw new IOException(e.getMessage());
			}catch (Exception e1) {
				throw new IOException(
						"error getting descriptor content for image " +CliOptionsDescriptor.inst().getImageName() );
			}
		}

		return descriptorContent;
	}


	/**
	 * Returns null when the local repository is used; otherwise it fetches and parses the product
	 * config JSON that sits next to the descriptor.
	 */
	@Override
	public ImageConfig getImageFullData() throws Exception {
		ImageConfig ic = null;
		if(LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
			logger.debug("Local repository is used - No need for image full data");
		} else {
			logger.debug("S3 repository is used - Getting image full data");
			logger.debug("transforming descriptor file url to product code url");
			URL u = getDescriptorUrl();
			String imageConfigContent;
			String uStr = u.toString();
			logger.debug("descriptor url:{}", uStr);
			// The lazy group takes the code right after /apps/ and everything after it is dropped.
			// For example, ".../root/apps/rka/3.0.00/descriptor_rka.RHL.json" becomes
			// ".../root/config/rka.json".
			String imageConfigUrl = uStr.replaceAll("/apps/(.*?)/.*", "/config/$1.json");
			logger.debug("new product  config url:{}", imageConfigUrl);
			try(InputStream in = new URL(imageConfigUrl).openStream()) {
				imageConfigContent =  new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			logger.debug("product config data:{}", imageConfigContent);
			ic = JacksonUtils.jacksonStrParse(imageConfigContent, ImageConfig.class);
		}
		return ic;
	}

	/**
	 * Resolution order is local repo, then the CLI environment, then a URL built from the image
	 * name. In local mode the cached value is the repository base, not a file URL.
	 */
	private URL getDescriptorUrl() throws Exception {
		if(descriptorUrl == null) {
			logger.debug("1st time getting descriptor url, resolving url using internal cli");
			String urlStr;
			if(LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
				urlStr = LocalRepoConfiguration.inst().getLocalRepoForAppArtifacts();
			} else if(CtmCli.doesEnvExist()) {
				urlStr = getDescriptorUrlViaCtmEnv();
			} else {
				urlStr = getDescriptorUrlStrightFromS3();
			}
			descriptorUrl = new URL(urlStr);
		} else {
			logger.debug("descriptor url was already loaded to the cache, returning value from cache");
		}
		logger.debug("descriptor url:{}",descriptorUrl.toString());
		return descriptorUrl;

	}

	/**
	 * Builds <artifact base>root/apps/<code>/<version>/descriptor_<code>.<os>.json. For
	 * "rka.3.0.00.RHL" the version is "3.0.00", the OS is "RHL" and the code comes from the AWS
	 * short-name lookup.
	 */
	private String getDescriptorUrlStrightFromS3() throws Exception {
		logger.debug("No env is defined: Calculate the descriptor URL.");

		String image = CliOptionsDescriptor.inst().getImageName();
		String productVersion = null;
		try{
			productVersion=  splitImageName(image, ImagePart.VERSION);
			logger.trace("version exists: {}",productVersion);
		} catch(ArrayIndexOutOfBoundsException e) {
			logger.trace("version does not exist");
			// With no version in the name, every descriptor entry whose productName prefixes the
			// image overwrites productVersion, so the last match in map iteration order wins; with
			// no match it stays null.
			Map<String,ProductInfo> descriptorsMap = AwsClient.getInst().getAllDescriptorsFileNames();
			Set<String> productsKeys = descriptorsMap.keySet();
			for(String key : productsKeys) {
				ProductInfo productInfo = descriptorsMap.get(key);
				logger.debug("current product key in the descriptors map is {}",key);
				//the image name can be Full product name (there is a version number in the product name), or with the image short name with no version. 
				//for both cases we check if "image" (and not "key" - this actually holds the full product name) starts with the product
				if(image.startsWith(productInfo.productName)) {
					productVersion = productInfo.version;
					logger.debug("found descriptor for {} with version {}",image, productVersion);
				}
			}
			logger.trace("descriptor {} is 'latest' image - return last image version: {}",image, productVersion);
		}

		String productCode = getCodeFromImageShortName(image);
		String productOs;
		try{
			// A single-part name such as "rka" has no OS part, so the --os option value is used
			// instead.
			productOs=  splitImageName(image, ImagePart.OS);
		}catch(ArrayIndexOutOfBoundsException e) {
			logger.trace("Image name does not contain OS");
			productOs = CliOptionsDescriptor.inst().getOs();
		}

		return  String.format("%sroot/apps/%s/%s/descriptor_%s.%s.json",
				S3RepoForSaaSHelper.getArtifactLocationBaseUrl(),
				productCode, productVersion,productCode,productOs);
	}	


	/**
	 * The returned URL is the message field of the CLI response. If the retry with the OS appended
	 * also fails, its CtmCliException propagates.
	 */
	private String getDescriptorUrlViaCtmEnv() throws Exception {
		logger.debug("There is an env defined: Get the descriptor URL via CLI.");

		// Try to access the descriptor with the image name.
		SuccessData urlObj;
		try {
			urlObj = CtmCli.runAction(
					GetDescriptorURL.getProvisionInternalDataURL() + CliOptionsDescriptor.inst().getImageName(),
					SuccessData.class,
					APIRestActionEnum.GET.name(),
					null
					);
		} catch(CtmCliException e) {
			// Image name did not work, try with image name + OS
			logger.debug("Failed to get descriptor", e);
			urlObj = CtmCli.runAction(
					GetDescriptorURL.getProvisionInternalDataURL() + ImagesUtil.concatOSToImageName(CliOptionsDescriptor.inst().getImageName()),
					SuccessData.class,
					APIRestActionEnum.GET.name(),
					null
					);
		}
		logger.debug("descriptor URL:" +  urlObj.getMessage());
		return urlObj.getMessage();
	}

	/**
	 * Maps the image short name to a product code through AwsClient, making one extra attempt
	 * after a ProvisionException; a second failure propagates.
	 */
	public static String getCodeFromImageShortName(String image) throws ProvisionException {
		String code = null;
		String shortName = splitImageName(image, ImagePart.SHORT_NAME);
		if(shortName != null) {
			try {
				code = AwsClient.getInst().getCodeForShortName(shortName);
			} catch(ProvisionException e) {
				// retry the lookup once
				code = AwsClient.getInst().getCodeForShortName(shortName);
			}	
		}
		return code;
	}
	
	/**
	 * The VERSION part can throw ArrayIndexOutOfBoundsException, and callers rely on that to
	 * detect a missing version.
	 */
	static String splitImageName(String image, ImagePart part) {
		logger.debug("Image: {}, Part: {}", image, part);
		String retVal = null;
		String[] parts = image.split("\\.");
		
		logger.debug("Number of parts: {}",parts.length);
		// At most two dot-separated parts: pick the part by its ordinal
		if(parts.length <= 2) {
			logger.debug("Ordinal: {}",part.ordinal());
			retVal = parts[part.ordinal()];
		}
		// Short name first, OS after the last dot, version in between
		else {
			// Splits on the first dot only, then uses the last dot of the remainder.
			// "rka.9.0.21.RHL" gives remainder "9.0.21.RHL" with its last dot at index 6, so OS is
			// "RHL" and VERSION is "9.0.21".
			parts = image.split("\\.", 2);
			int inx = parts[1].lastIndexOf(".");
			switch(part) {
			case SHORT_NAME:
				retVal = parts[0];
				break;
			case OS:
				retVal = parts[1].substring(inx+1);
				break;
			case VERSION:
				retVal = parts[1].substring(0, inx);
				break;
			}
		}
		logger.debug("split image {} return part {} value {}",image, part, retVal);
		return retVal;
	}

	Pattern productRegEx = Pattern.compile("(.*?)\\.([0-9\\.]*)[_-]([a-zA-Z]*)");

	/**
	 * Returns null rather than throwing when the name does not fit the pattern, which is the
	 * expected case for IF images.
	 */
	private String[] splitProduct(String prod) {
		Matcher m = productRegEx.matcher(prod);
		logger.debug("split product {} to parts", prod);
		String[] parts;
		if(m.find() && m.groupCount() == 3) {
			parts = new String[] {m.group(1),m.group(2),m.group(3)};
		} else {
			logger.debug("product {} didnt split into expected parts: code, version, os - ok in IF images", prod);
			parts = null; 
		}
		logger.debug("product {} was split into expected: code, version, os: {}", prod, (parts == null ? "NULL" : Arrays.toString(parts)));
		return parts;
	}

	/**
	 * Ordinals index the array from splitProduct: CODE 0, VERSION 1, OS 2.
	 */
	enum ProductPart {
		CODE,VERSION,OS;
	}

	/**
	 * Returns null when the product's behavior defines no installerInputFile. The file name is
	 * passed through TranslationMap first so that placeholders in it are resolved.
	 */
	@Override
	public URL getSilentFileUrl(String product, ImageConfig imageData) throws Exception {
		URL f = null;
		String silentInstallFilename = BehaviorsService.inst().getBahavior(product).installerInputFile;
		if(silentInstallFilename != null) {
			silentInstallFilename =	TranslationMap.inst().parse(silentInstallFilename);
			String silentFile;
			if(LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
				logger.debug("Silent file should be taken from the Local Repo");
				String localRepoBaseUrl = null;
				if(LocalRepoConfiguration.inst().wasLocalRepoForAppArtifactsSpecified()) {
					logger.debug("Local Repo for App Artifacts was specified, using it");
					localRepoBaseUrl = LocalRepoConfiguration.inst().getLocalRepoForAppArtifacts();
				} else {
					logger.debug("Local Repo for App Artifacts was NOT specified, using Local Repo for Installers");
					localRepoBaseUrl = LocalRepoConfiguration.inst().getLocalRepoForInstallers();
				}
				String urlSeparator = LocalRepoConfiguration.inst().getUrlSeperator();
				silentFile = String.format("%s%ssilent%s%s", localRepoBaseUrl, urlSeparator, urlSeparator, silentInstallFilename);
			}
			else {
				URL u = getDescriptorUrl();
				String uStr = u.toString();
				logger.debug("building silent file URL from descriptor base url:{}", uStr);
				logger.debug("Silent file should be taken from S3");
				String ver = getVersion(product, imageData);
				silentFile =  String.format("%s%s/%s", uStr.replaceAll("/root/apps/.*", imageData.installUri), ver, silentInstallFilename);
			}
			logger.debug("silent file URL:{}",silentFile);
			try {
				f = new URL(silentFile);
			} catch (MalformedURLException e) {
				logger.debug("Failed to create URL from silent file string: {}", silentFile, e);
				throw new FileNotFoundException("Failed to create URL from silent file string: " + silentFile);
			}
		}
		return f;
	}

	/**
	 * Tries three sources in order: the version part of the product file name, then the path
	 * segment before "/descriptor" in the descriptor URL (only when a CLI env exists), then the
	 * latest S3 version for imageData.code.
	 */
	private String getVersion(String product, ImageConfig imageData) throws Exception {
		String ver = null;
		String[] prodParts = splitProduct(product);
		if(prodParts != null) {
			logger.debug("Get version from product ({})", product);
			ver = prodParts[ProductPart.VERSION.ordinal()];
		} else {
			if(CtmCli.doesEnvExist()) {
				logger.debug("Get version from server, env exist");
				String descUrl = getDescriptorUrl().toString();
				/*
				 e.g. .../root/apps/rka/3.0.00/descriptor_rka.RHL.json
				 */
				Matcher verMatcher = Pattern.compile("/([0-9\\.]*)/descriptor").matcher(descUrl);
				if(verMatcher.find()) {
					ver = verMatcher.group(1);
					logger.debug("version found by search in DESCRIPTOR url");
				} else {
					logger.debug("version not found by search in DESCRIPTOR url");
				}
			}
		}

		if(ver == null) {
			logger.debug("Get version via imageData.code ({}) and S3RepoForSaaSHelper.getLastVersionForComponent", imageData.code);
			try {
				// The SaaS environment is derived from the agent instance option. The four checked
				// exception types are wrapped in one generic Exception with the same message.
				EMComponentInstallersProviderForSaaS.SaaSEnv saaSEnv =
				EMComponentInstallersProviderForSaaS.SaaSEnv.createFromAgentInstance(CliOptionsDescriptor.inst().getAgentInstance());
				EMComponent emComponent = new EMComponent(imageData.code);
				ver = S3RepoForSaaSHelper.getLastVersionForComponent(emComponent,saaSEnv).getSemanticVer();
			} catch (IOException e) {
				throw new Exception("Failed to get product version.",e);
			} catch (ProvisionException e) {
				throw new Exception("Failed to get product version.",e);
			} catch (SAXException e) {
				throw new Exception("Failed to get product version.",e);
			} catch (ParserConfigurationException e) {
				throw new Exception("Failed to get product version.",e);
			}
		}
		logger.debug("returning version={}",ver);
		return ver;
	}

	/**
	 * Picks the behavior key from the product: IF products use the shared IF name, "DRCTV"
	 * products use their own name, and others use "SAAS_AGENT." or "SAAS_CM." plus the capitalized
	 * OS, e.g. "SAAS_AGENT.Linux". A missing key yields null.
	 */
	@Override
	public BaseBehavior getBehavior(Map<String, BaseBehavior> behaviors, String product) {
		logger.debug("getting getBehavior for {}", product);
		String behaviorName;
		if (BehaviorsService.isIF(product)) {
			behaviorName = BehaviorsService.getIfBehaviorName();
		} else if(product.startsWith("DRCTV")) {
			behaviorName = product;
		} else {
			String agOrCm = AgentHelper.isProductAnAgent(product) ? "SAAS_AGENT." 
					: "SAAS_CM.";
			behaviorName = agOrCm + 
					capitalize(CliOptionsDescriptor.inst().getOs());
		}
		logger.debug("got getBehavior for product {}, key:{}", product, behaviorName);
		return behaviors.get(behaviorName);
	}

	/**
	 * Fills and returns the caller's localImageFile. In local mode the source is the installers
	 * repo joined with File.separator; an "http" prefix, checked case-insensitively, selects an
	 * HTTP download, otherwise a file-system copy.
	 */
	@Override
	public File getInstallation(ImageConfig imageData, String product, File localImageFile) throws Exception {

		if(LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
			logger.debug("getting installation URL to download from local repository");
			String localRepoForInstallers = LocalRepoConfiguration.inst().getLocalRepoForInstallers();
			String sourceFileFullNameStr = String.format("%s%s%s",localRepoForInstallers,File.separator,product);
			if(sourceFileFullNameStr.toLowerCase().startsWith("http")) {
				logger.debug("Downloading file '{}' over HTTP", sourceFileFullNameStr);
				Downloader.downloadPackageOverHttp(localImageFile,sourceFileFullNameStr);
			} else {
				logger.debug("Reading file '{}' form the file system", sourceFileFullNameStr);
				Downloader.getFile(sourceFileFullNameStr, localImageFile.getAbsolutePath(), false);
			}
		} else {	
			logger.debug("getting installation URL to download from S3");
			String baseUrl = getInstallationBaseUrl(imageData);
			String ver = null;
			ver = getVersion(product, imageData);
			// S3 layout: <installation base><version>/<product>, with the version resolved by
			// getVersion.
			String installationStr = String.format("%s%s/%s",baseUrl, ver,product); 
			logger.debug("installation URL:{} (build by baseUrl {}, version {}, product {})", installationStr, baseUrl, ver, product);
			Downloader.downloadPackageOverHttp(localImageFile,installationStr);
		}
		logger.debug("{} was downloaded successfully to {}",product,localImageFile.getAbsolutePath());
		return  localImageFile;
	}

	/**
	 * Same rewrite as for the silent file: the descriptor URL's /root/apps/ tail is replaced by
	 * installUri.
	 */
	private String getInstallationBaseUrl(ImageConfig imageData) throws Exception {
		URL descriptorFile = getDescriptorUrl();
		String uStr = descriptorFile.toString();
		String baseUrl = uStr.replaceAll("/root/apps/.*", imageData.installUri);
		logger.debug("Installation Base URL: {}", baseUrl);
		return baseUrl;
	}


	/**
	 * Non-IF product names must match productRegEx, since the split result is indexed without a
	 * null check. "AFP.9.0.00.100_W" maps installer code AFP, OS W and version 9.0.00.100.
	 */
	@Override
	public void loadProductDataToTranslationMap(Map<String, String> transMap, String product, ImageConfig imageData) {
		if(!BehaviorsService.isIF(product)) {
			logger.debug("non-if product ({}) - get product code, os and version from its name.",product);
			String[] parts = splitProduct(product);
			transMap.put("${product.installer.code}",parts[ProductPart.CODE.ordinal()]);
			transMap.put("${product.os}",parts[ProductPart.OS.ordinal()]);
			transMap.put("${product.version}",parts[ProductPart.VERSION.ordinal()]);
		}
		String productCode;
		// Both ${product.code} and ${product.name} get the same value: the config code when
		// imageData exists, otherwise the image-name prefix.
		if(imageData != null) {
			productCode = imageData.code;
		} else {
			String image = CliOptionsDescriptor.inst().getImageName();
			productCode = getProductCode(image);
		}
		transMap.put("${product.code}", productCode);
		transMap.put("${product.name}", productCode);

	}

	/**
	 * Strips a leading "descriptor_" and returns the text before the first dot, so
	 * "descriptor_rka.RHL" gives "rka"; a name with no dot is returned whole.
	 */
	static String getProductCode(String image) {
		if(image.startsWith(IMAGE_PREFIX)) {
			image = image.substring(IMAGE_PREFIX.length());
		}
		String[] parts = image.split("\\.",2);
		return parts[0];
	}



	/**
	 * Matching is anchored at the start, and any suffix after the match is ignored; if nothing
	 * matches it throws error code 354.
	 */
	String extractProductName(String product) throws ProvisionException {

		// expects a leading {3-char code}.{d}.{d}.{dd}.{ddd}, e.g. AFP.9.0.00.100_W -> AFP.9.0.00.100
		Matcher prodMach = Pattern.compile("^[a-zA-Z0-9]{3}\\.\\d\\.\\d\\.\\d{2}.\\d{3}").matcher(product);
		if(prodMach.find()) {
			String prodName = prodMach.group(0);
			logger.debug("product code is:{}", prodName);
			return prodName;
		}

		throw new ProvisionException("failed to extract product name/code from " + product, 354);

	}

	/**
	 * A non-null Ctmcfg output without the CONFIG-saved message fails with code 382, while a null
	 * output counts as success. On Windows the registry is then regenerated from the config table.
	 */
	@Override
	public void setAgentLogicalName(String newAgentName) throws ProvisionException {
		logger.debug("setting agent logcal name to:{}", newAgentName);
		String output = Ctmcfg.AGENT_LOGICAL_NAME.setValue(newAgentName);
		if(output != null && !output.contains("Configuration table 'CONFIG' saved." )) {
			//conf table save failed
			throw new ProvisionException(output, 382);
		}
		logger.debug("Agent logical name {} was saved in Configuration table", newAgentName);
		if(OsHelper.isWindows()) {
			String agentInstanceName = CliOptionsDescriptor.inst().getAgentInstance();
			CliCommand shell = new CliCommand();
			CommandCallbackSaveAllOutput  cb = new CommandCallbackSaveAllOutput ("updateWinAgRegistry");

			updateWinRegistryFromConfTable(newAgentName, agentInstanceName, shell, cb);
		}
		logger.debug("agent name was successfully changed to {}", newAgentName);
	}


	/**
	 * Runs ctm_generate_config for the instance with the instance name quoted. A nonzero exit code
	 * raises ProvisionException 3811 carrying stderr.
	 */
	void updateWinRegistryFromConfTable(String newAgentName, String agentInstanceName, CliCommand shell,
			CommandCallbackSaveAllOutput  genCb) throws ProvisionException {
		logger.debug("on windows - update server.xml file manually using ctm_generate_config.exe");
		String genComm = String.format("%s -agent \"%s\"",
				OsActions.inst().getExeFullName("ctm_generate_config", agentInstanceName),
				agentInstanceName);
		shell.execToString(genComm, genCb);
		logger.debug("ctm_generate_config.exe stdout: {}",genCb.getOut());
		logger.debug("ctm_generate_config.exe stderr: {}",genCb.getErr());

		if(genCb.getExitCode() != 0) {
			logger.error("failed to update agent name {} in config.xml using utility {}", newAgentName, genComm);
			throw new ProvisionException(genCb.getErr(), 3811);
		}
	}

	/**
	 * Issues a GET through the CLI to the tag's token URL and returns only the token value.
	 */
	@Override
	public String getAgentToken(String agentTag) throws Exception {
		logger.debug("getAgentToken {}",agentTag);
		TokenDataResponse tokenData = CtmCli.runAction(GetDescriptorURL.getAgentTokenDataUrl(agentTag),
				TokenDataResponse.class,
				APIRestActionEnum.GET.name(),
				null
				);
		return tokenData.getTokenValue();
	}

	/**
	 * The image counts as set up exactly when data/SAASCONF.dat exists under the agent install
	 * path.
	 */
	@Override
	public boolean isImageSetup() throws ProvisionException {
		File saasConfFile =  Paths.get(AgentHelper.getAgentInstallPath(), "data",  "SAASCONF.dat").toFile();
		boolean isExist = saasConfFile.exists();
		logger.debug("checking if image setup according to file {} exist:{}", saasConfFile.toString(), isExist);
		return isExist;
	}

	/**
	 * Returns the fixed name "IN01" whatever the image or environment.
	 */
	@Override
	public String getPrimaryCtmName() throws ProvisionException {
		return "IN01";
	}

	/**
	 * Returns " -s version=<ver>" with a leading space when the image name carries a version
	 * ("rka.3.0.00.RHL" gives " -s version=3.0.00"), otherwise an empty string.
	 */
	@Override
	public String getGetImageVersionSearchString(String imageName) {
		String verSearchStr = "";
		try{
			String ver=  splitImageName(imageName, ImagePart.VERSION);
			logger.debug("version exist - create version search string");
			verSearchStr = " -s version=" + ver;
		} catch(ArrayIndexOutOfBoundsException e) {
			logger.debug("version does NOT exist return empty string");
		}
		logger.debug("returning get images version search string:{}",verSearchStr);
		return verSearchStr;
	}

	/**
	 * The CLI and S3 checks both accept either the plain image name or the name with the OS
	 * appended; the local check defers entirely to the repository configuration.
	 */
	@Override
	public boolean doesImageExist() throws Exception {
		boolean doesExist = false;

		String imageName = CliOptionsDescriptor.inst().getImageName();
		String imageNameWithOSConcatenated = ImagesUtil.concatOSToImageName(imageName);

		if(LocalRepoConfiguration.inst().shouldLocalRepoBeUsed()) {
			logger.debug("Using a local repository: Verifying image existence in it.");
			doesExist = LocalRepoConfiguration.inst().doesImageExist();
		} else if(CtmCli.doesEnvExist()) {
			logger.debug("There is an env defined: Verifying image existence via CLI.");
			doesExist = CtmCli.isImageExist(imageName) || CtmCli.isImageExist(imageNameWithOSConcatenated);
		} else {
			logger.debug("No env is defined: Verifying image existence via straight access to S3.");
			Map<String,ProductInfo> descriptors = AwsClient.getInst().getAllDescriptorsFileNames();
			// A null descriptor map leaves the result false instead of failing.
			if(descriptors != null) {
				logger.debug("Descriptors List found. Looking for image {} or {}", imageName, imageNameWithOSConcatenated);
				doesExist = descriptors.containsKey(imageName) ||
						descriptors.containsKey(imageNameWithOSConcatenated);
			}
		}
		return doesExist;
	}

	/**
	 * Exceptions from both steps are logged and swallowed. When the download fails, a default
	 * silent file is created, but the returned value stays null.
	 */
	@Override
	public String getSilentFile(String product, ImageConfig imageData)  {
		String silentFile = null;
		try {
			silentFile = SilentFile.downloadSilentFile(product, imageData);	
		} catch (Exception e) {
			logger.debug("Failed downloading silent file due to {}", e.getMessage());
			try {
				SilentFile.createDefaultSilentFile(product, imageData);
			} catch (Exception ex) {
				logger.debug("Failed creating silent file due to {}", ex.getMessage());
			}
		}
		return silentFile;
	}

	/**
	 * AFT maps to AFP, and FZ4 or KAI map to FZI on Windows or FZL elsewhere; any other code is
	 * returned unchanged.
	 */
	private static String getS3ProductCode(String originalCode) {
		String s3ProductCode = originalCode;
		switch(originalCode) {
		case "AFT":
			s3ProductCode = "AFP";
			logger.debug("set AFT code");
			break;
		case "FZ4":
		case "KAI" : 
			s3ProductCode = (OsHelper.isWindows() ? "FZI" :
				"FZL");
			logger.debug("set KAI/FZ4 code");
			break;
		}
		logger.debug("'{}' code is '{}' in S3", originalCode, s3ProductCode);
		return s3ProductCode;
	}

	@Override
	public String getInstallerCode(String originalCode) {
		return getS3ProductCode(originalCode);		
	}	
	
	/**
	 * Uppercases only the first character ("linux" gives "Linux") and returns null or empty input
	 * unchanged.
	 */
	private static String capitalize(String s) {
	    return (s == null || s.isEmpty()) ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
	}

}
