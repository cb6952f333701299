/*
 * Runtime-visible method marker naming the installation mode in which a property must be supplied;
 * AllModes requires it in every mode.
 */
package com.zaldetra.controlm.services.provision.server.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Mandatory {
	public EModeInstallation mode();
}
