/*
 * Plain data holder for a product's code, short and full names and nested Productproperties;
 * toString prints the code and both names but leaves out the nested properties.
 */
package com.zaldetra.controlm.services.provision.client.awsModel;

public class ProductParams {
	public String code;
	public String short_name;
	public String full_name;
	public Productproperties productProperties;

	@Override
	public String toString() {
		return String.format("code: %s, short name: %s, full name:%s", code, short_name, full_name);
	}
}
