/*
 * Runtime-visible method marker holding a dotted key, such as db.host, that reflection can read
 * from each tagged getter.
 */
package com.zaldetra.controlm.services.provision.server.data;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SilentFileField {
	public String value();
}
