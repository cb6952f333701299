/*
 * Opens class-path resources through this class's class loader; the caller must close the returned
 * stream.
 */
package com.zaldetra.controlm.studio.infrastructure;

import java.io.InputStream;

public class ResourceLocator {

    /**
     * The resource of that name on the class path, or null when there is none.
     */
    public static InputStream getResource(String name) {
        return ResourceLocator.class.getClassLoader().getResourceAsStream(name);
    }
}
