/*
 * Builds EMComponent lists from two sources: an installed-versions text file and the JSON printed
 * by the agent's get_plugins program. For the file, getLatestInstalledComponentWithCode calls
 * getInstalledComponentsWithCode, which filters the output of
 * getComponentsFromInstalledVersionFile by product code. For plugins,
 * getIntegrationFactoryComponents starts get_plugins through getPlugins, reads its output until
 * the first JSON line, and hands that node to parseJsonPlugins, which keeps only factory entries
 * as IF components. The class has no fields besides its logger, so every call rereads the file or
 * reruns the program.
 */
package com.zaldetra.controlm.services.provision.helpers;

import com.zaldetra.controlm.services.provision.AgentUpdater;
import com.zaldetra.controlm.services.provision.EMComponent;
import com.zaldetra.controlm.services.provision.EMComponentVersion;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class EMComponentInstallationHelper {
    private static final ProvisionLogger logger = ProvisionLogger.getLogger(EMComponentInstallationHelper.class.getName());

    /**
     * Returns the component with the highest version among those matching code, or null when none
     * match, because then get(0) throws IndexOutOfBoundsException and the loop body never runs.
     */
    public static EMComponent getLatestInstalledComponentWithCode(String installedVersionsFilePath, String code){
        List<EMComponent> allComponents = getInstalledComponentsWithCode(installedVersionsFilePath, code);
        EMComponent emComponent = null;
        try {
            emComponent = allComponents.get(0);
        }catch (NullPointerException | IndexOutOfBoundsException e) {
            logger.debug("No component found");
        }
        // Each component is passed to AgentUpdater.setS3ProductCode before it is compared. The
        // current pick is replaced only when isSuperiorTo returns true, so the first component is
        // compared with itself, and a later component that is not superior leaves the earlier one
        // in place.
        for (EMComponent component : allComponents){
            AgentUpdater.setS3ProductCode(component);
            if (component.getVersion().isSuperiorTo(emComponent.getVersion())){
                emComponent = component;
            }
        }
        return emComponent;
    }

    /**
     * A component matches when its short code equals code, or when AgentUpdater.getS3ProductCode
     * maps its short code to code, so both code forms select the same entries; code must not be
     * null.
     */
    public static List<EMComponent> getInstalledComponentsWithCode(String installedVersionsFilePath, String code){
        logger.debug("getting all components with code {}", code);
        List<EMComponent> installedComponents = getComponentsFromInstalledVersionFile(installedVersionsFilePath);
        List<EMComponent> componentsWSpecificCode = new ArrayList<>();
        // The file order of components is kept in the filtered list.
        for (EMComponent component : installedComponents) {
            if (code.equals(component.getShortCode())){
                componentsWSpecificCode.add(component);
            }else{
                String s3Code = AgentUpdater.getS3ProductCode(component.getShortCode());
                if (s3Code.equals(code)){
                    componentsWSpecificCode.add(component);
                }
            }
        }
        return componentsWSpecificCode;
    }

    /**
     * Parses the installed-versions file one line at a time into EMComponent objects, in file
     * order.
     */
    public static List<EMComponent> getComponentsFromInstalledVersionFile(String installationFile) {
        logger.debug("Getting components from {}", installationFile);
        List<EMComponent> emComponentList = new ArrayList<>();
        File installedVersionFile = new File(installationFile);
        int lineNumber = 0;
        if (installedVersionFile.exists()) {
            logger.debug("Reading file:");
            try (Scanner scanner = new Scanner(installedVersionFile)){
                while (scanner.hasNextLine()) {
                    lineNumber++;
                    String line = scanner.nextLine();
                    logger.debug("   {}: {}", lineNumber, line);
                    if ( lineNumber < 3) continue;
                    // Any exception from parseFromInstalledVersionsLine drops that line without
                    // logging, so malformed lines shrink the result instead of failing the read.
                    try {
                        EMComponent emComponent = EMComponent.parseFromInstalledVersionsLine(line);
                        emComponentList.add(emComponent);
                    } catch (Exception ignored) {
                    }
                }
            } catch (FileNotFoundException ignored) {
            }
        } else {
            // A missing file is only logged and yields an empty list, not an exception.
            logger.error("Installation file does not exist");
        }
        return emComponentList;
    }

    /**
     * Builds the path of the AI install_plugin program from the install path returned by
     * AgentHelper.getAgentInstallPath.
     */
    public static String getAIInstallationPath(String agentInstance) throws ProvisionException{
        final String agentInstallPath = AgentHelper.getAgentInstallPath();
        String path = agentInstallPath + "cm" + File.separatorChar + "AI" + File.separatorChar + "exe" + File.separatorChar + "install_plugin";
        logger.debug("AI install path:{}",path);
        return path;
    }

    public static List<EMComponent> getIntegrationFactoryComponents(String agentInstance) throws ProvisionException, IOException{
        List<EMComponent> ifComponentList = new ArrayList<>();
        InputStream inputStream = getPlugins();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream))) {
            String line;
            logger.debug("Reading information: ");
            // Lines before the first one starting with "{" are only logged.
            while ((line = bufferedReader.readLine()) != null) {
                logger.debug("   {}", line);
                // Only the first JSON line is parsed, and its result is returned right away. The
                // empty list is returned only if get_plugins prints no such line.
                if(line.startsWith("{")){
                    ObjectMapper objectMapper = new ObjectMapper();
                    JsonNode node = objectMapper.readValue(line, JsonNode.class);
                    logger.debug("Json Node : {}",node.asText());
                    return parseJsonPlugins(node);
                }
            }
        }
        return ifComponentList;
    }

    private static InputStream getPlugins() throws ProvisionException, IOException {
        final String agentInstallPath = AgentHelper.getAgentInstallPath();
        logger.debug("Creating environment type from agent");
        String[] command;
        // On Windows the program path is run through "cmd /c"; on other systems it is executed
        // directly.
        if (OsHelper.isWindows()) {
            command = new String[]
                    {"cmd", "/c",
                            agentInstallPath + File.separatorChar + "cm" + File.separatorChar
								+ "AI" + File.separatorChar + "exe" + File.separatorChar + "get_plugins"};
        } else {
            command = new String[] {
                    agentInstallPath + File.separatorChar + "cm" + File.separatorChar
							+ "AI" + File.separatorChar + "exe" + File.separatorChar + "get_plugins"};
        }
        logger.debug("Executing command {}", (Object) command);
        final Process exec = Runtime.getRuntime().exec(command);
        // Only standard output is returned. The caller reads and closes it, as
        // getIntegrationFactoryComponents does through try-with-resources.
        InputStream inputStream = exec.getInputStream();
        return inputStream;
    }

    public static List<EMComponent> parseJsonPlugins(JsonNode jsonNode){
        List<EMComponent> res = new ArrayList<>();
        // Walks the top-level fields of the object; each value must have a "type" field, and
        // factory entries also need a "version" field.
        Iterator<Map.Entry<String, JsonNode>> it = jsonNode.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> itmap = it.next();
            JsonNode o = itmap.getValue();
            // Entries whose type is anything other than "factory" are skipped.
            if ( "factory".equals(o.get("type").asText())) {
                // The component name is the first three characters of the key, so the key "KBS123"
                // is saved as "KBS"; each factory key must therefore be at least three characters
                // long.
                String name = itmap.getKey().substring(0,3);
                logger.debug("factory job type found, job key: {}, saved as {}",itmap.getKey(),name);
                EMComponent emComponent = new EMComponent(name, EMComponentVersion.parseFrom(o.get("version").asText()), EMComponent.EMComponentType.IF);
                res.add(emComponent);
            }
        }
        return res;
    }
}
