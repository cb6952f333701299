package io.swagger.model;

/**
 * One agent state change of a communication analysis; its properties are not read.
 */
public class CtmagentStateChangedType {
}
