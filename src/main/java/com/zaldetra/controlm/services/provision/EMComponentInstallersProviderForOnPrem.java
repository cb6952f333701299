/*
 * On-premises provider that builds installer records from the local repository for the OS given at
 * construction and installs products through ImageCreator. The outcome is written back onto the
 * installer record, which callers read afterwards. For IF components, shared TranslationMap
 * settings are filled in first, because the deploy step depends on them.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;
import com.zaldetra.controlm.services.provision.helpers.LocalRepoHelper;
import com.zaldetra.controlm.services.provision.helpers.OS;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.File;

public class EMComponentInstallersProviderForOnPrem extends EMComponentInstallersProvider {

    private static final ProvisionLogger logger = ProvisionLogger.getLogger(EMComponentInstallersProviderForOnPrem.class.getName());
    private final OS os;

    public EMComponentInstallersProviderForOnPrem(OS os) {
        this.os = os;
    }

    @Override
    public EMComponentInstaller createComponentInstaller(EMComponent emComponent) throws ProvisionException {
        return LocalRepoHelper.createInstaller(emComponent, os);
    }

    @Override
    public void install(String product, EMComponentInstaller emComponentInstaller) throws Exception {
        logger.debug("Installing product: " + product);
        EMComponent component = emComponentInstaller.getComponent();
        // IF components need the agent instance, its install path and the product code in
        // TranslationMap before deploy; the code is the file name up to the first dot, e.g.
        // ABC.zip gives ABC.
        if (component.getComponentType().equals(EMComponent.EMComponentType.IF)) {
            logger.debug("add details needed for IF installerCommand");
            TranslationMap.inst().setAgentInstanceName(CliOptionsDescriptor.inst().getAgentInstance());
            TranslationMap.inst().setAgentInstallPath();

            TranslationMap.inst().setProductCode(product.split("\\.")[0]);
        }

        ImageCreator ic = new ImageCreator();
        try {
            ic.deploy(product);
            emComponentInstaller.setInstalled(true);
            // The flag and status change only after deploy returns normally; the catch below sets
            // the failed pair and rethrows.
            emComponentInstaller.setInstallationStatus(EMComponentInstaller.InstallationStatus.SUCCESS);
        }
        catch (Exception e) {   // isInstalled() method in AgentInstallers class checks the installation status, this is why we just update that value
            emComponentInstaller.setInstalled(false);
            emComponentInstaller.setInstallationStatus(EMComponentInstaller.InstallationStatus.FAILED);
            logger.error("Failed installing product {}: {}", product, e);
            throw e;
        }
    }

    @Override
    public String getProductFromDownloadLocation(EMComponentInstaller emComponentInstaller) {
        String downloadLocation = emComponentInstaller.getDownloadLocation();
        // Takes the text after the last platform separator, e.g. /repo/pkg.tar gives pkg.tar on
        // Unix. With no separator the whole string is returned, and a null location gives null.
        String product = downloadLocation != null ? downloadLocation.substring(downloadLocation.lastIndexOf(File.separator)+1) : null;
        logger.debug("Product from download location: {}" , product);
        return product;
    }
}
