package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.exec.ExecuteException;

/**
 * Methods used for all behaviors - the differences are in the values reflected
 * in the description and the details in the type of content that we will install
 */
public class CommonInstallActions {

    private final static ProvisionLogger logger = ProvisionLogger
            .getLogger(CommonInstallActions.class.getName());
    /**
     * Matches anything outside printable ASCII 0x20–0x7E, including newlines and tabs.
     */
    private static final Pattern regexPattern = Pattern.compile("[^\\x20-\\x7E]");

    /**
     * This method will install the content
     *
     * @param product current product that we will install (file / AI)
     * @throws ProvisionException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static void installProduct(String product) throws ProvisionException, URISyntaxException, IOException {

        logger.info("Going to install product {}", product);
        String installCommand = createInstallCommand(product);

        // verify that exist before trying
        Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(installCommand);
        String exeToRun = null;
        // The first token is either a double-quoted run or a run of non-spaces. Example:
        // "\"C:\\Program Files\\x.cmd\" a" yields C:\Program Files\x.cmd once the quotes are
        // removed.
        if (m.find()) {
            // the first part of the command must be the file to run
            exeToRun = m.group(1).replaceAll("\"", "");
            logger.debug("check if install file/script exist:{}", exeToRun);
            if (!new File(exeToRun).exists()) {
                String msg = "fail to find file from installation command (taken from behavior file): " + exeToRun;
                // For install_plugin commands a missing file gets a version-requirement message
                // instead.
                if (isIF(installCommand)) {
                    msg = "this job type must be installed on Control-M Agent version 9.0.21.000 or newer";
                }
                throw new ProvisionException(msg, 986);
            }
            executeCommand(product, "DEPLOY", installCommand);
        } else {
            logger.debug(
                    "ERROR - failed to parse {} to get the first part of the command as file",
                    installCommand);
            throw new ProvisionException("error getting the install command to install "
                    + product, 9811);
        }
    }

    private static boolean isIF(String command) {
        return command.contains("install_plugin");
    }

    /**
     * This method will create a usable command line to install the product The
     * command may be something like "/usr/bin/java -jar c:\install.jar" or "c:\install.exe -a"
     *
     * @param product - the name of the product to install
     * @throws ProvisionException
     * @throws IOException
     * @throws URISyntaxException
     */
    public static String createInstallCommand(String product) throws ProvisionException, URISyntaxException, IOException {

        String command = null;
        BaseBehavior b = BehaviorsService.inst().getBahavior(product);
        logger.debug("install command to execute before translation:{}", b.installerCommand);
        try {
            // Only this translation failure becomes a ProvisionException. Other exceptions pass
            // through unchanged.
            command = TranslationMap.inst().parse(b.installerCommand);
        } catch (InvalidPreferencesFormatException e) {
            throw new ProvisionException("error translating install command "
                    + b.installerCommand + ". exp:" + e.getMessage(), 465);
        }
        logger.debug("install command to execute after translation:{}", command);
        return command;
    }

    /**
     * This method executes all "after-installation" scripts and commands, if
     * any
     *
     * @param product the product we are installing
     * @throws InvalidPreferencesFormatException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static void afterInstall(String product) throws InvalidPreferencesFormatException,
            URISyntaxException, IOException {

        // Executing all afterInstall commands
        Map<String, String> afterCommands = BehaviorsService.inst()
                .getBahavior(product).afterInstallCommands;
        if (afterCommands != null) {
            // Commands run in the map's key iteration order. Each is translated here and again in
            // executeCommand.
            for (String key : afterCommands.keySet()) {
                logger.debug("executing after install {}", key);
                String command = TranslationMap.inst().parse(
                        afterCommands.get(key));
                // The first failing command throws and the rest are skipped.
                executeCommand(product, "AFTER", command);
            }
        }
        return;
    }

    /**
     * This method executes all "before-installation" scripts and commands, if
     * any
     *
     * @param product the product we are installing
     * @throws InvalidPreferencesFormatException
     * @throws URISyntaxException
     * @throws IOException
     */
    public static void beforeInstall(String product) throws InvalidPreferencesFormatException,
            URISyntaxException, IOException {

        // Executing all beforeInstall commands
        Map<String, String> beforeCommands = BehaviorsService.inst()
                .getBahavior(product).beforeInstallCommands;
        if (beforeCommands != null) {
            for (String key : beforeCommands.keySet()) {
                logger.debug("executing before install {}", key);
                String command = TranslationMap.inst().parse(
                        beforeCommands.get(key));
                executeCommand(product, "BEFORE", command);
            }
        }
        return;
    }
    
    /**
     * This method executes a local command and returns its output with non-printable characters removed
     *
     * @param commandToExecute the local command to be executed
     * @throws InvalidPreferencesFormatException
     * @throws ExecuteException 
     */
    public static String executeCommandWithOutput(String commandToExecute)
            throws ExecuteException, InvalidPreferencesFormatException {

        CommandCallbackSaveAllOutput cb = new CommandCallbackSaveAllOutput("ControlM");
        CliCommand shell = new CliCommand();

        commandToExecute = TranslationMap.inst().parse(commandToExecute);
        shell.execToString(commandToExecute, cb);
        // execToString returns only after an exit code is set, so unboxing it here does not meet
        // null.
        if (cb.getExitCode() != 0) {
            logger.error("failed to encrypt the password");
            throw new ExecuteException("failed to encrypt the password", cb.getExitCode());
        }
        // Newlines are removed too, so multi-line output is joined into one line.
        return cb.getOut().replaceAll(regexPattern.pattern(), "");
    }

    /**
     * This method executes a local command
     *
     * @param product the product we are installing
     * @param debugAction the action that is executed
     * @param commandToExecute - the local command to be executed
     * @throws ExecuteException
     */
    public static void executeCommand(String product, String debugAction, String commandToExecute)
            throws ExecuteException {
        executeCommand(product, debugAction, commandToExecute, null);
    }

    public static void executeCommand(String product, String debugAction, String commandToExecute, String prefix)
            throws ExecuteException {

        ICommandStdCallback cb = new CommandCallbackLogNewOutputAsInfo(product
                + ":" + debugAction, prefix);
        // Any exception in this block, translation included, is rethrown as an ExecuteException
        // carrying the callback's current exit code.
        try {
            logger.debug("{} install {}", debugAction, product);
            CliCommand shell = new CliCommand();
            logger.debug("{} install command: {}", debugAction, commandToExecute);

            logger.debug("parsing and replacing variables in commands");
            commandToExecute = TranslationMap.inst().parse(commandToExecute);

            shell.execToString(commandToExecute, cb);

            logger.debug("finish " + debugAction + " installation {}. status:{} ", product,
                    (cb.getExitCode() == 0 ? "SUCCEEDED" : "FAILED"));

        } catch (Exception e) {
            logger.error("error executing {}", commandToExecute);
            throw new ExecuteException("unexpected error for product " + product
                    + "-" + debugAction + ": using command " + commandToExecute, cb.getExitCode());
        }
        // A non-zero exit code is an error even though execution itself finished. The code is
        // carried in the exception.
        if (cb.exitCode != 0) {
            throw new ExecuteException("return error for product " + product
                    + "-" + debugAction + ": using command " + commandToExecute
                    + ". rc=" + cb.getExitCode(), cb.getExitCode());
        }
    }
    
    /**
     * Standalone check of the first-token pattern on a sample command. Prints the extracted path
     * and whether it exists.
     */
    public static void main(String[] args)
    {
        String installCommand = "\"C:\\Program Files\\BMC Software\\Helix Control-M Agent\\Default\\CM\\AI\\exe\\install_plugin.cmd\" C:\\Users\\sampleuser\\.ctmTemp\\ADF.ctmai";
        Matcher m = Pattern.compile("([^\"]\\S*|\".+?\")\\s*").matcher(installCommand);
        String f = "";
        if (m.find()) {
            f = m.group(1).replaceAll("\"", "");
        }
        System.out.println(f);
        System.out.println(new File(f).exists());
        
    }
}
