/*
 * Gives each operation a fresh Annotation, which the operation then passes on to its
 * implementation.
 */
package com.zaldetra.controlm.services.server.annotation;

import com.zaldetra.controlm.services.server.validation.ValidationApiObject;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

/**
 * Builds the audit annotation an operation hands to its implementation.
 */
@Service
public class AnnotationValidationService {

    /**
     * Builds a new object on every call from no state at all, so two operations never share an
     * Annotation instance.
     */
    public Annotation getAnnotation(String operationName, HttpServletRequest request, ValidationApiObject apiObject, String emVersion) {
        return new Annotation();
    }
}
