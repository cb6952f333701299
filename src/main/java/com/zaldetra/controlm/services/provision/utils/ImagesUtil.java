/*
 * Builds an image name by appending the operating system from the command-line options, as
 * "name.os".
 */
package com.zaldetra.controlm.services.provision.utils;

import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;

public class ImagesUtil {



    public static String concatOSToImageName(String imageName)
    {
        return String.format("%s.%s", imageName,CliOptionsDescriptor.inst().getOs());
    }



}
