/*
 * Plain data holder that wraps an array of GroupProperties entries in one public field.
 */
package com.zaldetra.controlm.services.provision.client.awsModel;

public class GroupItemProperties {
	public GroupProperties[] item;
}
