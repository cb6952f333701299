/*
 * Factory that wraps a message in an ApiException with status 500.
 */
package com.zaldetra.controlm.services.provision.exception;

public class ExceptionHelper {
	public static ApiException getApiException(String msg) {
		return new ApiException(500, msg);
	}
}
