/*
 * Provides the TestApiController.Impl backend that the controller calls when
 * RunEnvironment.isLocal() is true. By the time any of these methods runs, the controller has
 * already validated the arguments, resolved the annotation and created the status holder. Each
 * method here returns null and never touches the holder, so the response carries a null body and
 * the holder's initial status.
 */
package com.zaldetra.controlm.services.server.TestApi;

import com.zaldetra.controlm.services.server.annotation.Annotation;
import com.zaldetra.controlm.services.server.model.HttpStatusHolder;

import io.swagger.api.ApiException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

import test.swagger.api.TestApiController;
import test.swagger.model.ObjectArray1;
import test.swagger.model.ObjectSimple1;
import test.swagger.model.ObjectWithArray1;

@Service
public class LocalTestApiImpl extends TestApiController.Impl {

    @Override
    public Void objectWithArrayOp(ObjectWithArray1 objectWithArray1, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException {
        return null;
	}
    @Override
    public Void postObjectArray(ObjectArray1 objectArray1, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException {
        return null;
	}
    /**
     * The three path segments arrive already converted by Spring to String, Integer and Boolean,
     * and already checked by the validation service.
     */
    @Override
    public Void postPathParameter(String pathString1, Integer pathInt1, Boolean pathBool1, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException {
        return null;
	}
    @Override
    public Void postSimpleParameters(ObjectSimple1 body1, HttpServletRequest request, HttpStatusHolder statusHolder, Annotation annotation) throws ApiException {
        return null;
	}
}
