package io.swagger.model;

/**
 * The answer of a login.
 */
public class LoginResult {
}
