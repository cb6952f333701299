package com.zaldetra.controlm.services.server.annotation;

/**
 * The audit annotation handed with an operation to its implementation.
 */
public class Annotation {
}
