/*
 * Plain data holder with two public string fields, name and icon_base64.
 */
package com.zaldetra.controlm.services.provision.client.awsModel;

public class GroupProperties {
	public String name;
	public String icon_base64;
}
