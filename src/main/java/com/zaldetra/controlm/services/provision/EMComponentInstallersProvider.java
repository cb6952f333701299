/*
 * Defines what each provisioning mode must supply: an installer record for a component, installing
 * a product for that record, and the product file name derived from the record's download
 * location.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.exception.ProvisionException;

public abstract class EMComponentInstallersProvider {

    public abstract EMComponentInstaller createComponentInstaller(EMComponent emComponent) throws ProvisionException ;
    public abstract void install(String productFileName, EMComponentInstaller emComponentInstaller) throws Exception;
    public abstract String getProductFromDownloadLocation(EMComponentInstaller componentInstaller);

}
