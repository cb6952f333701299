/*
 * Removes an installed image by running the default agent's uninstall command. Before that, remove
 * refuses a set-up image when the caller asks it to. It also deletes the extracted
 * Control-M/Server folder first when the image was not set up. The static removeCtmImageFiles does
 * that deletion, and its file errors are logged rather than thrown.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.deliveryMode.DeliveryModeAbstract;
import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;
import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.AgentHelper;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.FileHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.prefs.InvalidPreferencesFormatException;

public class ImageRemover {

    private static ProvisionLogger logger = ProvisionLogger.getLogger(ImageRemover.class.getName());

    /**
     * @return exit code
     * @throws ProvisionException
     **/
    public int remove(boolean checkImageNotSetup) throws ProvisionException {
        logger.debug("starting to remove installed image (in reality - remove agent which automatically also remove fp + all CMs)");

        // With no default agent, nothing is touched and 7512 is returned instead of an exception.
        if (!AgentHelper.isDefaultAgentInstalled()) {
            System.err.println("agent image was not found, there is no image to remove");
            logger.debug("agent image was not found, there is no image to remove");
            return 7512;
        }

        boolean isAgSetup = DeliveryModeAbstract.inst().isImageSetup();
        // Passing false lets a set-up image go straight to uninstall; its extracted server folder
        // is then left in place.
        if (checkImageNotSetup && isAgSetup) {
            throw new ProvisionException("an image that was setup (configured) can't be remove, image should be 'ctm provision uninstall'", 76);
        }

        if (!isAgSetup) {
            // True makes a successful deletion, or an I/O failure, show at info or error level.
            removeCtmImageFiles(true);
        }

        logger.debug("removing agent image");
        CliCommand shell = new CliCommand();
        ICommandStdCallback cb = new CommandCallbackLogNewOutputAsInfo("removeImage");
        String uninstallCommand;

        // Both failure kinds become code 10: a ProvisionException here is reported as the
        // component not being installed, and any other keeps its own message.
        try {
            uninstallCommand = AgentHelper.getUninstallCommand();
        } catch (ProvisionException e) {
            logger.debug("default agent is not installed");
            throw new ProvisionException("Control-M component is not installed", 10);
        } catch (Exception e) {
            throw new ProvisionException(e.getMessage(), 10);
        }

        shell.execToString(uninstallCommand, cb);
        // The exit code is read from the callback after execToString returns.
        return cb.getExitCode();
    }

    /**
     * logMsg only controls info and error output; debug logging happens either way.
     */
    public static void removeCtmImageFiles(boolean logMsg) {
        try {
            String os = CliOptionsDescriptor.inst().getOs();
            // The behavior key is built from the OS, e.g. os "linux" gives "DRCTV.linux". Its
            // extractLocation is resolved through TranslationMap to a real path.
            String product = "DRCTV." + os;
            logger.debug("trying to get ctm extracted image to delete (os is '{}'; product is '{}')", os, product);
            BaseBehavior b = BehaviorsService.inst().getBahavior(product);
            File extractFolder = new File(TranslationMap.inst().parse(b.extractLocation));
            logger.debug("extracted ctm location {}", extractFolder);

            if (extractFolder.exists()) { //delete the extracted ctm folder if it exists
                logger.debug("extracted ctm location {} will be deleted", extractFolder.getAbsolutePath());
                FileHelper.deleteDirectory(extractFolder.toPath());
                if (logMsg) {
                    logger.info("Control-M/Server image was removed");
                }
            } else {
                logger.debug("ctm image extracted folder not found, continue to remove agent image");
            }
        } catch (FileNotFoundException e) {
            logger.debug("not ctm extraction folder, ctm was not provisioned");
        } catch (IOException e) {

            if (logMsg) {
                logger.error("error removing image. {}", e.getMessage());
            }

            logger.debug("error removing image. {}", e.getMessage(), e);
        } catch (InvalidPreferencesFormatException | URISyntaxException e) {
            logger.debug("error getting DRTV behavior", e);
        }
    }
}
