package io.swagger.model;

/**
 * The credentials of a session's user.
 */
public class LoginCredentials {
}
