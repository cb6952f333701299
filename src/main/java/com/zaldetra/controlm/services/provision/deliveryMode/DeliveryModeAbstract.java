package com.zaldetra.controlm.services.provision.deliveryMode;

import com.zaldetra.controlm.services.provision.CtmCli;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;

import java.io.IOException;

/**
 * This class holds logic for both functionalities - SaaS and OnPrem
 */
public abstract class DeliveryModeAbstract implements DeliveryModeImpl
{

    // logger
    private static final ProvisionLogger logger = ProvisionLogger.getLogger(DeliveryModeImpl.class.getName());

    /**
     * holds current delivery mode inst
     */
    public static DeliveryModeImpl currentDeliveryMode = null;

    /**
     * This function it to initiate the right delivery mode
     */
    public static void init()
    {
        // The first call fixes the mode for the process. Later calls keep that instance, even if
        // the environment check would now give another answer.
        if (null != currentDeliveryMode)
        {
            return;
        }

        // The choice is binary: anything that is not SaaS is treated as on-prem.
        if (CtmCli.isEnvSaas())
        {
            logger.info("SaaS provision delivery mode");
            currentDeliveryMode = new SaasDeliveryMode();
        }
        else
        {
            logger.info("OnPrem provision delivery mode");
            currentDeliveryMode = new OnPremDeliveryMode();
        }
    }

    /**
     * returns if SaaS mode is set
     * @return true iff SaaS mode is set
     */
    public static boolean isSaas()
    {
        // Initializes lazily, so `isSaas()` is usable before `init()` has been called explicitly.
        if (null == currentDeliveryMode)
        {
            init();
        }
        return currentDeliveryMode instanceof SaasDeliveryMode;
    }

    /**
     * Returns null until `init()` or `isSaas()` has run at least once.
     */
    public static DeliveryModeImpl inst()
    {
        return currentDeliveryMode;
    }

    /**
     * returns descriptor file content
     * 
     * @return json description file content
     * @throws IOException
     */
    @Override
    public String getDescriptorFileContentAsString() throws IOException
    {
        return currentDeliveryMode.getDescriptorFileContentAsString();
    }

}
