/*
 * JAXB binding of a bucket listing page; its elements bind only when their namespace is the one
 * below.
 */
package com.zaldetra.controlm.services.provision.entity;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The answer of an S3 bucket listing (GET /?prefix=...): the objects whose keys start with the
 * prefix.
 */
@XmlRootElement(name = "ListBucketResult", namespace = ListBucketResult.S3_NAMESPACE)
@XmlAccessorType(XmlAccessType.FIELD)
public class ListBucketResult {

	/**
	 * A namespace identifier matched against the answer's xmlns; nothing is fetched from it.
	 */
	public static final String S3_NAMESPACE = "http://s3.amazonaws.com/doc/2006-03-01/";

	@XmlElement(name = "Contents", namespace = S3_NAMESPACE)
	public List<Content> contents;

	/**
	 * True when the page stopped before all matching keys and another page has to be asked for.
	 */
	@XmlElement(name = "IsTruncated", namespace = S3_NAMESPACE)
	public boolean isTruncated;
}
