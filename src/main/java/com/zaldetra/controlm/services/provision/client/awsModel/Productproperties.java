/*
 * Plain data holder of public string fields describing a product (codes, names, order, category,
 * install_uri, visible, error fields), plus versions and keywords arrays and a nested
 * GroupItemProperties.
 */
package com.zaldetra.controlm.services.provision.client.awsModel;

public class Productproperties {
	public String product_code;
	public String name;
	public String full_name;
	public String short_name;
	public String order;
	public String category;
	public String install_uri;
	public String visible;
	public String[] versions;
	public String[] keywords;
	public String icon_base64;
	public String error;
	public String error_code;
	public GroupItemProperties group;
}
