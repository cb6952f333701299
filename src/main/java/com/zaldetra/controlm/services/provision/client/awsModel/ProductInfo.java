/*
 * Plain data holder pairing a product name string with a version string.
 */
package com.zaldetra.controlm.services.provision.client.awsModel;

public class ProductInfo {
	public String productName;
	public String version;
}
