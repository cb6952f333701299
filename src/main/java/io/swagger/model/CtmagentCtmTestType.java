package io.swagger.model;

/**
 * One server-agent test of a communication analysis; its properties are not read.
 */
public class CtmagentCtmTestType {
}
