package com.zaldetra.controlm.services.server.encrypt;

/**
 * Encryption types of connection profiles.
 */
public enum ConnectionProfileEncyptionType {
    AES256,
    BLOWFISH;
    
}
