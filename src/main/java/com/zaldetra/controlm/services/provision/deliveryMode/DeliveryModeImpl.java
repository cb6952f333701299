package com.zaldetra.controlm.services.provision.deliveryMode;

import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.exception.CtmCliException;
import com.zaldetra.controlm.services.provision.exception.ProvisionException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

/**
 * 
 * This interface defines current deliveryMode logic.
 *
 */
public interface DeliveryModeImpl
{

    /**
     * returns the url of the silent file
     *
     * @param product
     * @param imageData
     * @return
     * @throws Exception
     */
    URL getSilentFileUrl(String product, ImageConfig imageData) throws Exception;

    /**
     * returns descriptor file content
     *
     * @return json description file content
     * @throws IOException
     */
    public String getDescriptorFileContentAsString() throws IOException;

    /**
     * Looks up the behavior for a product in the given map. The result may be null when nothing
     * matches.
     */
    public BaseBehavior getBehavior(Map<String, BaseBehavior> behaviors, String product);

    /**
     * Places the product installation at `targetImageFile` and returns the file to use. This may
     * differ from the argument.
     */
    public File getInstallation(ImageConfig imageData, String product, File targetImageFile) throws Exception;

    public void loadProductDataToTranslationMap(Map<String, String> transMap, String product, ImageConfig imageData)
            throws ProvisionException;

    /**
     * May return null; the on-prem implementation always does.
     */
    public ImageConfig getImageFullData() throws Exception;

    public void setAgentLogicalName(String newAgentName) throws ProvisionException;

    /**
     * May return null; the on-prem implementation always does.
     */
    public String getAgentToken(String agentTag) throws Exception;

    /**
     * Reports whether the image has been configured beyond its initial state.
     */
    public boolean isImageSetup() throws ProvisionException;

    /**
     * @return the name of primary server
     * @throws ProvisionException
     * @throws CtmCliException
     */
    public String getPrimaryCtmName() throws ProvisionException, CtmCliException;

    /**
     * The on-prem implementation returns an empty string.
     */
    public String getGetImageVersionSearchString(String imageName);
    
    public boolean doesImageExist() throws Exception;

    /**
     * Returns the name of the silent file
     *
     * @param product
     * @param imageData
     * @return
     */
    public String getSilentFile(String product, ImageConfig imageData);

    /**
     * Maps a product code to the code the installer expects. Codes without a mapping come back
     * unchanged.
     */
    public String getInstallerCode(String originalCode);

}
