/*
 * Lists the four REST verbs DELETE, GET, PUT and POST.
 */
package com.zaldetra.controlm.services.provision.entity;

public enum APIRestActionEnum {
	DELETE,
	GET,
	PUT,
	POST;
	
}
