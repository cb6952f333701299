/*
 * Converts any Throwable into an ApiException with an HTTP status. ApiExceptions are returned
 * unchanged. The Thrift and IDL variants of user-not-authorized and user-not-found become 401.
 * Interpreter errors become a 400 carrying their error list, and anything else becomes a 500 whose
 * message is prefixed with msgPrefix.
 */
package com.zaldetra.controlm.services.server;

import com.zaldetra.appdev.server.xsd.ErrorType;
import com.zaldetra.controlm.services.server.lang.CodeInterpretException;
import com.zaldetra.ctmem.thrift.USER_NOT_AUTHORIZED;
import com.zaldetra.ctmem.thrift.USER_NOT_FOUND;

import io.swagger.api.ApiException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class ExceptionHelper {

  private static final Logger log = LoggerFactory.getLogger(ExceptionHelper.class.getName());

  public static ApiException getApiException(Throwable e, String msgPrefix) {

    // Every exception is logged with the prefix, including those returned unchanged.
    log.error(msgPrefix, e);
    if (e instanceof ApiException) {
      return (ApiException) e;
    }
    // Both the Thrift and the IDL exception classes are checked, so the mapping is the same
    // whichever client type is active.
    if (e instanceof USER_NOT_AUTHORIZED || e instanceof com.zaldetra.appdev.server.idl.USER_NOT_AUTHORIZED) {
      return new ApiException(HttpStatus.UNAUTHORIZED, "User not authorized to perform this operation");
    }
    if (e instanceof USER_NOT_FOUND || e instanceof com.zaldetra.appdev.server.idl.USER_NOT_FOUND) {
      return new ApiException(HttpStatus.UNAUTHORIZED, "User not found. Session token is invalid or expired.");
    }

    if (e instanceof  CodeInterpretException) {
        return new ErrorListException(HttpStatus.BAD_REQUEST, (CodeInterpretException)e);
    }

    // A blank message becomes empty, so prefix "Deploy failed" with a null message yields "Deploy
    // failed: ".
    String msg = StringUtils.isBlank(e.getMessage()) ? "" : e.getMessage();
    if (!StringUtils.isBlank(msgPrefix)) {
      msg = msgPrefix + ": " + msg;
    }
    return new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, msg);
  }

  public static ApiException getApiException(String msg) {
    return new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, msg);
  }

  public static ApiException getApiException(ErrorType errorType) {
    return new ApiException(HttpStatus.INTERNAL_SERVER_ERROR, errorType);
  }

}
