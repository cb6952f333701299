/*
 * JAXB binding of one listed object, bound field by field.
 */
package com.zaldetra.controlm.services.provision.entity;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * One object (Contents element) of an S3 bucket listing.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Content {

	/**
	 * The object's full key, relative to the bucket, such as a path under root/apps/.
	 */
	@XmlElement(name = "Key", namespace = ListBucketResult.S3_NAMESPACE)
	public String key;
}
