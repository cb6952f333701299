/*
 * Lists objects in an S3 bucket over plain HTTP and builds two lookups from them: product code to
 * product parameters, and the visible product descriptors for an OS. The listing XML is parsed
 * with JAXB, and product data is read as JSON with Jackson. getAllDescriptorsFileNames matches
 * descriptor keys against a pattern and resolves each three-letter code through
 * getProductParamsFromCode. That method fills the codeToName cache on first use through
 * loadCodeToNameMap, which reads every product file in parallel and adds each code's properties
 * file. Both caches live on one lazily created shared instance, and codeToName is cleared and
 * reloaded when a descriptor names an unknown code.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.client.awsModel.ProductInfo;
import com.zaldetra.controlm.services.provision.client.awsModel.ProductParams;
import com.zaldetra.controlm.services.provision.client.awsModel.Productproperties;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.entity.Content;
import com.zaldetra.controlm.services.provision.entity.ListBucketResult;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.S3RepoForSaaSHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads the S3 artifact repository to find:
 * <p>
 *****1. which product descriptors are available for an OS (filenames)
 *****2. a map of each product code -> product parameters
 * <p>
 * The files are fetched with http gets to the S3 repository.
 */

public class  AwsClient {

  private static final ProvisionLogger log = ProvisionLogger.getLogger(AwsClient.class.getName());

  /**
   * Passing this version keys descriptors by product name and OS only, so each product keeps a
   * single entry.
   */
  private static final String LATEST_VERSION = "latest";

  /**
   * An empty map means "not loaded yet". loadCodeToNameMap replaces the whole map at once rather
   * than adding to it, and the descriptor loop clears it to force a reload.
   */
  private Map<String, ProductParams> codeToName = new HashMap<String, ProductParams>();
  private final ObjectMapper mapper;

  protected ObjectMapper getMapper() {
    return mapper;
  }

  /**
   * key = image full FileName  value = name
   */
  private Map<String, ProductInfo> allDefaultDescriptFileNames = null;

  private static AwsClient awsclient;

  {
    // Unknown JSON properties are ignored, so product and properties files may carry fields that
    // ProductParams and Productproperties do not declare.
    mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

  }

  private List<Content> getS3Objects(String bucketName, String awsDomain, String rootFolderPath, String queryPostfix) throws Exception {
    String baseUrl = String.format("https://%s%s", bucketName, awsDomain);
    String url = String.format("%s/?prefix=%s%s", baseUrl, rootFolderPath, queryPostfix);
    return getS3Objects(url);
  }

  /**
   * The shared instance is created on the first call and returned unchanged afterwards, so its
   * caches persist across callers.
   */
  public static AwsClient getInst() {
    if (awsclient == null) {
      awsclient = new AwsClient();
    }

    return awsclient;
  }

  /**
   * Later pages are appended to the first page's contents list, so the returned list is the whole
   * listing in service order. An empty result throws code 2210 and a null one throws 2215, so
   * callers never receive an empty list.
   */
  private List<Content> getS3Objects(String queryUrl) throws Exception {
    ListBucketResult response = parseXML(new URL(queryUrl), ListBucketResult.class);
    // A truncated listing goes on after the last key of each page until the whole list is read.
    for (ListBucketResult page = response; page != null && page.isTruncated && page.contents != null && !page.contents.isEmpty(); ) {
      // Each follow-up request restarts from the original URL and passes the last key seen,
      // URL-encoded, as the marker. The service then returns only keys after it.
      String marker = page.contents.get(page.contents.size() - 1).key;
      page = parseXML(new URL(queryUrl + "&marker=" + URLEncoder.encode(marker, "UTF-8")), ListBucketResult.class);
      if (page != null && page.contents != null) {
        response.contents.addAll(page.contents);
      }
    }
    if (response != null) {
      List<Content> objects = response.contents;
      if (objects == null || (objects.size() == 0)) {
        log.error("'get all S3 files' is amount to 0, error");
        throw new ProvisionException(String.format("no products were found for %s, query returned 0 items", queryUrl), 2210);
      } else {
        log.debug("'get all S3 files' is amount to " + objects.size());
        return objects;
      }
    } else {
      throw new ProvisionException(String.format("no products were found for %s, null response was returned.", queryUrl), 2215);
    }
  }

  /**
   * A new JAXB context is built on each call. The stream is read through a StAX reader with
   * external entities and DTDs turned off. Any JAXB, I/O or stream failure becomes
   * ProvisionException 2223 naming the URL and target type, without the original cause attached.
   */
  private static <T> T parseXML(URL src, Class<T> valueType) throws ProvisionException {
    try {
      JAXBContext jaxbContext = JAXBContext.newInstance(valueType);
      Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

      // Disable external entities and DTDs
      XMLInputFactory xif = XMLInputFactory.newFactory();
      xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
      xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      try (InputStream inputStream = src.openStream()) {
        XMLStreamReader xsr = xif.createXMLStreamReader(inputStream);
        return (T) jaxbUnmarshaller.unmarshal(xsr);
      }
    } catch (JAXBException | IOException | XMLStreamException e) {
      throw new ProvisionException(String.format("Failed to parse xml from source: " + src.toString() + " into type " + valueType.getName()), 2223);
    }
  }

  /******
   *
   * **** AWS S3 calls
   *
   */

  public Map<String, ProductInfo> getAllDescriptorsFileNames() throws Exception {
    // The result for the default OS and "latest" is computed once and then reused. An empty map is
    // non-null, so it is also cached and returned after the warning; no exception is thrown for
    // it.
    if (allDefaultDescriptFileNames == null) {
      allDefaultDescriptFileNames =
        getAllDescriptorsFileNames(CliOptionsDescriptor.inst().getOs(), LATEST_VERSION);
    }
    if (allDefaultDescriptFileNames == null || allDefaultDescriptFileNames.isEmpty()) {
      log.warn("didn't find any image descriptor for the reuqsted os: {}, return error", CliOptionsDescriptor.inst().getOs());
    } else {
      log.debug("found {} relevant images os: {}", allDefaultDescriptFileNames.size(), CliOptionsDescriptor.inst().getOs());
    }
    return allDefaultDescriptFileNames;
  }

  /**
   * A key is produced only for a matching file whose code resolves to parameters and whose
   * properties mark it visible. Any failure, including ProvisionExceptions from listing, is
   * rethrown as code 2220 carrying only the message.
   */
  public Map<String, ProductInfo> getAllDescriptorsFileNames(String os, String version) throws Exception {
    log.debug("starting loadAllDescriptorsFileNamesFromS3");
    Map<String, ProductInfo> descriptorsMap = new HashMap<String, ProductInfo>();
    try {

      String artifactLocation = getArtifactLocation();
      log.debug("Artifct location is at {}", artifactLocation);


      String queryForApps = S3RepoForSaaSHelper.createQueryForAllApps(artifactLocation);
      log.debug("Query for app is {}", queryForApps);

      List<Content> objects = getS3Objects(queryForApps);

      log.debug("{} objects found", objects.size());
      ProductInfo productInfo;
      String ver;
      // For example, with os "Linux" the key ".../ABC/9.0.21/descriptor_ABC.Linux.json" gives
      // group 1 "ABC" (the product code) and group 2 "9.0.21" (the version). os is placed into the
      // regex as written.
      Pattern pat = Pattern.compile("([A-Z]{3})/([\\d\\.]*)/descriptor_[A-Z0-9]{3}." + os + ".json$");

      ListIterator<Content> iterVals = objects.listIterator();
      while (iterVals.hasNext()) {
        Content currObj = iterVals.next();
        log.trace("iterating over s3 file, current file:{}", currObj.key);
        Matcher m = pat.matcher(currObj.key);
        if (m.find()) {
          log.debug("found relevant file: {}", currObj.key);
          ver = m.group(2);
          ProductParams prodParams = getProductParamsFromCode(m.group(1), os, version);
          // A missing code triggers one full reload from S3 before the file is skipped. A second
          // miss only logs a warning, so one unknown product does not fail the whole listing.
          if (prodParams == null) {
            log.debug("rare case where a new product was added after the server was initialize. reloading all products again");
            codeToName.clear();
            prodParams = getProductParamsFromCode(m.group(1), os, version);
            if (prodParams == null) {
              log.warn("error product getting product name for product descriptor:{}, skipping to next product", m.group(1));
              continue;
            }
          }
          log.debug("product name: {}, visible: {}, version {}", prodParams.short_name, prodParams.productProperties.visible, ver);
          // Only products whose properties say "yes", in any letter case, are returned.
          if ("yes".equalsIgnoreCase(prodParams.productProperties.visible)) {
            productInfo = new ProductInfo();
            productInfo.productName = prodParams.short_name;
            productInfo.version = ver;
            if (version != null && (!LATEST_VERSION.equals(version))) {
              // The requested version is matched as a substring. "*" or "all" keeps every version,
              // and "9.0" keeps "9.0.21" under the key "name.9.0.21.Linux". Any version containing
              // the requested text also matches, so "9" keeps "19.1".
              if ("*".equals(version) || "all".equals(version) || ver.contains(version)) {
                descriptorsMap.put(productInfo.productName + "." + ver + "." + os, productInfo);
              }
            } else {
              // For "latest" or null, entries are keyed by name and OS only. The listing is
              // ascending, so the last matching key in listing order wins.
              String key = productInfo.productName + "." + os;
              descriptorsMap.put(key, productInfo);   //later versions replace earlier ones

            }
          } else {
            log.debug("product '{}' visibile is OFF/NO. product will not be returned", prodParams.short_name);
          }
        }
      }
    } catch (Exception e) {
      log.debug("Failed to get provision descriptors: {}",e);
      throw new ProvisionException(String.format("Failed to get provision descriptors: %s", e.getMessage()), 2220);
    }
    return descriptorsMap;
  }

  private String getArtifactLocation() throws IOException, ProvisionException {
    // The tenant name and environment type both come from the agent-instance CLI option. They are
    // turned into the repository URL and then into the artifact base location that the listing
    // queries are built from.
    EMComponentInstallersProviderForSaaS.SaaSEnv saaSEnv = EMComponentInstallersProviderForSaaS.SaaSEnv.createFromAgentInstance(CliOptionsDescriptor.inst().getAgentInstance());
    String locationURL = S3RepoForSaaSHelper.getURL(saaSEnv.getTenantName(), S3RepoForSaaSHelper.getUrlFromStaticEndpoint(saaSEnv.getSaasEnvType()));
    String artifactLocation = S3RepoForSaaSHelper.getArtifactLocationBaseUrl(locationURL);
    log.debug("Artifact Location: {}", artifactLocation);
    return artifactLocation;
  }


  /**
   * Returns null for a code that is absent after loading. The descriptor loop relies on that null
   * to decide whether to reload.
   */
  public ProductParams getProductParamsFromCode(String code, String os, String version) throws Exception {
    if (codeToName.isEmpty()) {
      loadCodeToNameMap(os, version);
    }
    return codeToName.get(code);
  }

  /**
   * Synchronization plus the emptiness re-check mean a thread that waited for the lock returns at
   * once if another thread already filled the map. Each product file listed under the products
   * query becomes its own task.
   */
  private synchronized void loadCodeToNameMap(String os, String version) throws ProvisionException {
    log.debug("starting loadCodeToNameMap");
    if (!codeToName.isEmpty()) {
      log.info("rare case where it was called again by a different thread, before the 1st one finished");
      return;
    }
    Collection<Callable<List<ProductParams>>> callables = new ArrayList<Callable<List<ProductParams>>>();
    try {
      String artifactLocation = getArtifactLocation();
      String queryForProducts = S3RepoForSaaSHelper.createQueryForProducts(artifactLocation);
      log.debug("Retriving Products using artifacts location {} and query {}.", artifactLocation, queryForProducts);
      List<Content> objects = getS3Objects(queryForProducts);
      log.debug("got {} /config/product_ files", objects.size());
      Content prodFile;
      ListIterator<Content> productFileObj = objects.listIterator();
      while (productFileObj.hasNext()) {
        prodFile = productFileObj.next();
        final Content tempProdFile = prodFile; //anonymus inner class can only accept final vars
        callables.add(new Callable<List<ProductParams>>() {
          public List<ProductParams> call() throws Exception {
            log.debug("get product file for key {}", tempProdFile.key);
            return loadProductToMap(tempProdFile.key);

          }
        });
      }
    } catch (Exception e) {
      // Failures while resolving the location or listing files surface as code 2230 before any
      // task runs.
      throw new ProvisionException(String.format("Amazon S3 couldn't be contacted for a response, or the client: %s", e.getMessage()), 2230);
    }
    ExecutorService executorService = Executors.newCachedThreadPool();
    try {
      // invokeAll returns only after every task has finished. Each get therefore yields the task's
      // list at once, or throws the task's exception wrapped in an ExecutionException.
      List<Future<List<ProductParams>>> taskFutureList = executorService.invokeAll(callables);
      Map<String, ProductParams> codeToNameTmp = new HashMap<String, ProductParams>();
      for (Future<List<ProductParams>> future : taskFutureList) {
        List<ProductParams> prodParmsList = future.get(30, TimeUnit.SECONDS);
        prodParmsList.forEach(x -> {
          log.debug("current product in loop:{}, code:{}", x.short_name, x.code);
          // If two files define the same code, the later future in task order wins.
          codeToNameTmp.put(x.code, x);
        });
      }
      // The map is published only after every task succeeded. A failure (code 2240) leaves
      // codeToName as it was, still empty, so the next lookup tries again.
      codeToName = codeToNameTmp;
    } catch (Exception e) {
      throw new ProvisionException(String.format("Failed to get products items from repository: %s", e.getMessage()), 2240);
    } finally {
      executorService.shutdown();
    }
  }

  private List<ProductParams> loadProductToMap(String key) throws Exception {
    // The worker thread is named after the key for logging. It is renamed "free" only on the
    // success path, so a failed task's thread keeps the key as its name.
    Thread.currentThread().setName(key);
    // The greedy match drops everything up to the last "root". For example,
    // "x/y/root/config/products_1.json" becomes "root/config/products_1.json", and a slash is then
    // added only if neither the base URL nor the key supplies one.
    String fixKey = key.replaceAll("^.*root", "root");
    String baseUrl = S3RepoForSaaSHelper.getArtifactLocationBaseUrl();
    if (!baseUrl.endsWith("/") && !fixKey.startsWith("/")) {
      fixKey = "/" + fixKey;
      log.debug("fixed key (product file path):{}", fixKey);
    }
    String url = baseUrl + fixKey;
    log.debug("getting product file:{}", url);
    List<ProductParams> data;
    try {
      URL repoDataUrl = new URL(url);
      // The file must hold a JSON array of product entries. Each entry's properties are then
      // fetched with one more HTTP read per code.
      data = getMapper().readValue(repoDataUrl, new TypeReference<List<ProductParams>>() {
      });

      log.debug("product file {} content: {}", url, data);

      for (ProductParams p : data) {
        log.debug("reading '{}' properties", p.short_name);
        p.productProperties = getPropertiesForCode(p.code, url);
      }
    } catch (MalformedURLException e) {
      log.debug("Error: {}", e);
      log.error(String.format("%s error getting product file using url: %s", e.getCause(), url), e);
      throw new ProvisionException("error getting product file using url:" + url, 2250);
    } catch (IOException e) {
      log.debug("Error: {}", e);
      log.error(String.format("%s error deserializing product file using url: %s", e.getCause(), url), e);
      throw new ProvisionException("error deserializing product file using url:" + url, 2255);
    } catch (Exception e) {
      log.debug("Error: {}", e);
      throw e;
    } catch (Throwable t) {
      log.debug("Error: {}", t);
      throw t;
    }
    Thread.currentThread().setName("free");
    return data;
  }

  Productproperties getProductProperties(URL codeUrl) throws IOException {
    return getMapper().readValue(codeUrl, new TypeReference<Productproperties>() {
    });
  }

  private Productproperties getPropertiesForCode(String code, String prodUrl) throws IOException {
    log.debug("transform product url:{} using code :{}", prodUrl, code);
    // The greedy pattern replaces the text from the first "products_" to the last ".json". For
    // example, ".../config/products_main.json" with code "ABC" becomes ".../config/ABC.json".
    String codeUrlStr = prodUrl.replaceAll("products_.*\\.json", code + ".json");
    log.debug("reading file {}", codeUrlStr);
    URL codeUrl = new URL(codeUrlStr);
    Productproperties prodProp = getProductProperties(codeUrl);
    log.debug("successfully read and unserialized file {}", codeUrlStr);
    return prodProp;
  }

  /**
   * If the cache is empty it is loaded for the default OS first. The search then walks the values
   * in HashMap order and returns the first case-insensitive match, or null when none exists.
   */
  public String getCodeForShortName(String shortName) throws ProvisionException {

    if (codeToName.isEmpty()) {
      loadCodeToNameMap(CliOptionsDescriptor.inst().getOs(), LATEST_VERSION);
    }

    for (ProductParams prodInfo : codeToName.values()) {
      log.trace("searching all products, currently prod in loop: {}", prodInfo.short_name);
      if (prodInfo.short_name.equalsIgnoreCase(shortName)) {
        log.debug("found code {} for short name {}", prodInfo.code, prodInfo.short_name);
        return prodInfo.code;
      }
    }
    log.debug("short name {} not found in map, return NULL as code", shortName);
    return null;
  }

}
