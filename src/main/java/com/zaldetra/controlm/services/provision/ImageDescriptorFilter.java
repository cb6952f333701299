/*
 * Keeps only file names ending in "." + os + ".json", compared case-insensitively, so a directory
 * listing yields just one OS's descriptors; null names are rejected.
 */
package com.zaldetra.controlm.services.provision;

import java.io.File;
import java.io.FilenameFilter;

public class ImageDescriptorFilter implements FilenameFilter {
    public String suffix;

    public ImageDescriptorFilter(String os) {
        suffix = "." + os + ".json";
    }

    @Override
    public boolean accept(File dir, String name) {
        boolean shouldAccept = false;
        if (name != null) {
            shouldAccept = name.toLowerCase().endsWith(suffix.toLowerCase());
        }

        return shouldAccept;
    }
}
