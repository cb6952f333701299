package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.deliveryMode.ImageConfig;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.helpers.OsHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.server.data.SilentFileField;
import com.zaldetra.controlm.services.provision.utils.ProductsUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is used to define variable translations between variable names
 * and their value. This translation includes agent configuration data, image
 * data, etc... See the popular translations in "create()" method
 *
 */
public class TranslationMap {

    /**
     * Log calls here pass {} placeholders that are filled from the arguments.
     */
    private static final ProvisionLogger logger = ProvisionLogger.getLogger(TranslationMap.class.getName());
    private Map<String, String> transMap = new HashMap<String, String>();
    
    /**
     * Created once by inst(); create() therefore runs only once, so folders and OS values read
     * there are fixed at first use.
     */
    private static TranslationMap inst;

    /**
     * private constructor
     */
    private TranslationMap() {
        super();
    }

    /**
     * Get instance of the translation map (singleton)
     * 
     * @return
     */
    public static TranslationMap inst() {
        // The first call builds the map and loads the popular variables; later calls return the
        // same instance with any values added since.
        if (inst == null) {
            inst = new TranslationMap();
            inst.create();
        }
        return inst;
    }

    /**
     * Load ${home} variable into translation map
     */
    public void loadAgentHostDir() {
        try {
            // Stored under the braced token "${home}". parse() accepts keys in both the braced and
            // the bare form.
            transMap.put("${home}", AgentHelper.getAgentInstallPath());
        } catch (ProvisionException e) {
            logger.debug("error adding agent's install folder to translation map, using default value (user.home property)");
            // Fallback when the agent path cannot be resolved, e.g. user.home "/home/u" gives
            // "/home/u/ctm".
            transMap.put("${home}", System.getProperty("user.home") + File.separator + "ctm");
        }
        logger.debug("${home} set to {}", transMap.get("${home}"));
    }

    /**
     * Load ${agent.install.path} variable into translation map
     */
    public void setAgentInstallPath() {
        try {
            transMap.put("${agent.install.path}", AgentHelper.getAgentInstallPath());
            logger.debug("${agent.install.path} was set to {}", transMap.get("${agent.install.path}"));
        } catch (ProvisionException e) {
            // A missing agent is not an error here; the key simply stays absent.
            logger.debug("failed to get agent installation path - probably no agent, ${agent.install.path} was not set");
        }
    }

    /**
     * Load ${agent.instance} variable into translation map
     */
    public void setAgentInstanceName(String instanceName) {
        transMap.put("${agent.instance}", instanceName);
        logger.debug("${agent.instance} was set to {}", transMap.get("${agent.instance}"));
    }

    /**
     * Load ${installation.mode} variable into translation map to determine
     * upgrade or new installations
     */
    public void setInstallationMode(String product) {
        logger.debug("Setting installation mode for product {}", product);
        setInstallationModeIsUpgrade(ProductsUtils.isUpgrade(product));
    }

    /**
     * Construct from boolean
     * 
     * @param isUpgrade
     */
    public void setInstallationModeIsUpgrade(boolean isUpgrade) {
        transMap.put("${installation.mode}", isUpgrade ? "UPGRADE" : "NEW");
        logger.debug("${installation.mode} was set to {}", transMap.get("${installation.mode}"));
    }

    /**
     * Set product code
     * 
     * @param code
     */
    public void setProductCode(String code) {
        transMap.put("${product.code}", code);
        // The product name is given the same value as the code.
        transMap.put("${product.name}", code);
        logger.debug("${product.code} was set to {}", transMap.get("${product.code}"));
    }

    /**
     * Add popular variables used in configuration scripts to translation map
     */
    private void create() {
        // Folder keys are added only if the folders were set before the first inst() call.
        if (ProvisioningMainUsingDescriptor.tempDir != null) {
            transMap.put("${temp.folder}", ProvisioningMainUsingDescriptor.tempDir.toString());
        }
        if (ProvisioningMainUsingDescriptor.persistentDir != null) {
            transMap.put("${persistent.folder}", ProvisioningMainUsingDescriptor.persistentDir.toString());
        }
        transMap.put("${user.name}", OsHelper.getUsername());
        transMap.put("${unix.flavor.name}", OsHelper.getUnixFlavorName());
        // Yields "-x86_64" only when the flavor name contains "Linux" (case-sensitive), otherwise
        // an empty string.
        transMap.put("${cpu.architecture}", OsHelper.getUnixFlavorName().contains("Linux") ? "-x86_64" : "");
        logger.debug("ShellTranslationMap={}", transMap.toString());
    }

    /**
     * Set local image file
     * 
     * @param localImageFile
     */
    public void setInstallationFile(String localImageFile) {
        transMap.put("${localImageFile}", localImageFile);
        logger.debug("${localImageFile} was set to {}", transMap.get("${localImageFile}"));
    }

    /**
     * Parse a string and replace ${...} variables names with their values
     * from the translation map
     * 
     * @param input
     * @return
     * @throws InvalidPreferencesFormatException
     */
    public String parse(String input) throws InvalidPreferencesFormatException {
        logger.debug("start to replace all variables for {}", input);
        if (input == null || input.isEmpty()) {
        	logger.debug("input to parse is null or empty, nothing to replace");
        	return input;
        }
        // Matches only names made of letters and dots, e.g. ${agent.install.path}; names with
        // digits or underscores are left untouched. group(1) is the whole token, group(2) the bare
        // name.
        Matcher m = Pattern.compile("(\\$\\{([a-zA-Z\\.]*?)\\})").matcher(input);
        boolean ok = true;
        while (m.find()) {
            ok = true;
            logger.trace("searching to replace variable {}", m.group(1));
            String beforeChange = input;
            // The bare name is looked up first, then the braced token, so either key style
            // resolves.
            String valToReplace = transMap.get(m.group(2));
            // With validUntranslateValue returning true, an unknown variable is left in the output
            // unchanged rather than failing.
            if (valToReplace == null) {
                valToReplace = transMap.get(m.group(1));
            }
            if (valToReplace == null) {
                logger.debug("value {} is missing from translation map", m.group(2));
                // check if this value should be in the map
                if (!validUntranslateValue(m.group(2))) {
                    logger.warn("error replacing value for {} was not found in translation map", m.group(1));
                    throw new InvalidPreferencesFormatException("error replacing value " + m.group(2) + ", value was not found");
                } else {
                    logger.debug("value {} is missing from translation map but it is ok since it is not used", m.group(2));
                    ok = false;
                }
            }
            if (ok) {
                // Escapes '$' and '\' so values such as Windows paths are inserted literally.
                valToReplace = Matcher.quoteReplacement(valToReplace);
                // The matcher still scans the original input, so each find replaces the earliest
                // remaining copy of that token. Repeated tokens are therefore replaced one per
                // match.
                input = input.replaceFirst(Pattern.quote(m.group(1)), valToReplace);
                // The string is unchanged when a value equals its own token text, e.g. "${x}"
                // mapped to "${x}"; this is treated as an error.
                if (beforeChange.equals(input)) {
                    logger.warn("string {} has a variable {} which is not in the translation map", input, m.group(1));
                    throw new InvalidPreferencesFormatException("variable " + m.group(0) + " was not replaced, please check the variables in the file correlated to the translation map in this file");
                }
            }
        }
        logger.debug("finish replacing all variables");
        return input;
    }

    /**
     * Validate that a variable in the string is allowed to be missing from
     * the translation map
     * 
     * @param valueToTranslate
     * @return
     */
    private boolean validUntranslateValue(String valueToTranslate) {
        // currently every missing value is accepted
        return true;
    }

    /**
     * Add string values used to replace variables names
     * 
     * @param map
     */
    public void addToMap(Map<String, String> map) {
        // Existing keys are overwritten by the given entries.
        transMap.putAll(map);
    }

    /**
     * Set map
     * 
     * @param map
     */
    public void setMap(Map<String, String> map) {
        // Keeps the caller's map object, so later puts through this class write into it.
        transMap = map;
    }

    /**
     * Load product data into the translation map
     * 
     * @param product
     * @param imageData
     * @throws ProvisionException
     */
    public void loadProductData(String product, ImageConfig imageData) throws ProvisionException {
        DeliveryModeAbstract.inst().loadProductDataToTranslationMap(transMap, product, imageData);
        // set install.type variable
        transMap.put("${install.type}", ProductsUtils.isUpgrade(product) ? "upgrade" : "new");
        logger.debug("translation map value:{}",transMap.toString());
    }

    /**
     * Create a translation map for silent installation - encapsulates input
     * data in format to be written to silent installation file according to
     * silent file variables set
     * 
     * @param obj
     * @return
     */
    public static Map<String, String> getSilentInstallationMap(Object obj) {
        HashMap<String, String> res = new HashMap<String, String>();
        // Only fields whose type is in the root object's package are descended into.
        getSilentInstallationMap(obj, obj.getClass().getPackage().getName(), res);
        return res;
    }

    /**
     * Recursive step - appending the translation of an object to a map
     * 
     * @param obj
     * @param packageToSearch
     * @param res
     */
    private static void getSilentInstallationMap(Object obj, String packageToSearch, HashMap<String, String> res) {
        // register self object
        Map<String, String> currentResult = getTranslationMapForObject(obj);
        // Children are merged after the parent, so a nested object's key overwrites a parent entry
        // with the same key.
        res.putAll(currentResult);

        // search inside object
        for (Field f : obj.getClass().getDeclaredFields()) {
            logger.debug("processing field {} {}", f.getType().getName(), f.getName());
            // Primitive and array field types have no package and are skipped.
            if (f.getType().getPackage() != null && packageToSearch.equals(f.getType().getPackage().getName())) {
                try {
                    logger.debug("field is of the right data type, checking for annotations");
                    f.setAccessible(true);
                    // Null fields are skipped. Any failure on a field is logged and the walk
                    // continues with the next field.
                    if (f.get(obj) != null) {
                    	getSilentInstallationMap(f.get(obj), packageToSearch, res);
                    }
                    
                } catch (IllegalArgumentException e) {
                    logger.error("error getting field instance of {} : {}", f.getName(), e.getMessage());
                } catch (IllegalAccessException e) {
                    logger.error("error getting field instance of {} : {}", f.getName(), e.getMessage());
                } catch (Exception e) {
                	logger.error("Exception {} : {}", f.getName(), e.getMessage());
                }
            }
        }
    }

    /**
     * Get translation map of a single object - search methods with reflection
     * for methods with annotation SilentFileField
     * 
     * @param obj
     * @return
     */
    private static Map<String, String> getTranslationMapForObject(Object obj) {
        HashMap<String, String> res = new HashMap<String, String>();
        // search methods of object
        for (Method method : obj.getClass().getMethods()) {
            // search for annotation
            logger.trace("checking method {} for annotation @SilentFileField", method.getName());
            if (method.isAnnotationPresent(SilentFileField.class)) {
                logger.trace("annotation @SilentFileField found");
                SilentFileField silentValue = method.getAnnotation(SilentFileField.class);
                try {
                    // get value
                    String val = method.invoke(obj) != null ? method.invoke(obj).toString() : null;
                    logger.debug("adding map entry {}={} object:"+obj.getClass().getName(), silentValue.value(), val);
                    // The annotation value is the silent-file key; a getter that throws is logged
                    // and contributes no entry.
                    res.put(silentValue.value(), val);
                } catch (IllegalAccessException e) {
                    logger.error("error activate getter method {}:{}", method.getName(), e.getMessage());
                } catch (IllegalArgumentException e) {
                    logger.error("error activate getter method {}:{}", method.getName(), e.getMessage());
                } catch (InvocationTargetException e) {
                    logger.error("error activate getter method {}:{}", method.getName(), e.getMessage());
                }
                catch (Exception e) {
                	logger.error("EXCEPTION :{}", e.getMessage());
                }
            }
        }
        return res;
    }
}
