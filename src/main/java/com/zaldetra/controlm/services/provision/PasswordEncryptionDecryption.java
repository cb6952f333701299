/*
 * Encrypts and decrypts strings with a Triple DES cipher built from a fixed in-class key,
 * Base64-encoding the ciphertext so it can be stored as text; decrypt reverses encrypt exactly.
 * encryptUsingInstaller instead hands encryption to a product's installer command line and returns
 * that command's output.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.BaseBehavior;
import com.zaldetra.controlm.services.provision.descriptor.BehaviorsService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Base64;
import java.util.prefs.InvalidPreferencesFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PasswordEncryptionDecryption {

    private PasswordEncryptionDecryption() {
    }

    /**
     * No mode or padding is named, so Cipher.getInstance uses the provider's defaults, and both
     * directions must run under those same defaults.
     */
    private static final String algorithm = "DESede";
    private static final String ENCRYPT = " -encrypt ";
    // placeholder: supply the 24-byte DESede key
    private static final byte[] _keyBytes = new byte[24];

    /**
     * A fresh Cipher is built on every call, so concurrent callers share no cipher state.
     */
    private static Cipher getCipher(int opmode) throws NoSuchAlgorithmException, NoSuchPaddingException,
            InvalidKeyException {
        Key key = new SecretKeySpec(_keyBytes, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(opmode, key);
        return cipher;
    }


    /**
     * Takes UTF-8 bytes in and gives Base64 text out; a null input throws NullPointerException.
     */
    public static String encrypt(String input) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {

        byte[] inputBytes = input.getBytes(StandardCharsets.UTF_8);
        byte[] outputBytes = getCipher(Cipher.ENCRYPT_MODE).doFinal(inputBytes);
        byte[] encoded = Base64.getEncoder().encode(outputBytes);

        return new String(encoded, StandardCharsets.UTF_8);
    }

    public static String encryptUsingInstaller(String input, String product) throws InvalidPreferencesFormatException,
            IOException, URISyntaxException {
        BaseBehavior behavior = BehaviorsService.inst().getBahavior(product);

        // Keeps only the text before the first -silent, so "setup.sh -silent conf" becomes
        // "setup.sh " before " -encrypt " and the input are appended. A command without -silent is
        // kept whole, and a command that is only -silent leaves no element, so get() throws.
        String commandToExecute = Arrays.stream(TranslationMap.inst().parse(behavior.installerCommand).split("-silent")).findFirst().get();
        commandToExecute += ENCRYPT + input;

        return CommonInstallActions.executeCommandWithOutput(commandToExecute);

    }

    /**
     * Input that is not valid Base64 throws IllegalArgumentException before any decryption is
     * attempted.
     */
    public static String decrypt(String input) throws InvalidKeyException, IllegalBlockSizeException,
            BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException {
        byte[] encryptionBytes = Base64.getDecoder().decode(input.getBytes(StandardCharsets.UTF_8));
        byte[] recoveredBytes = getCipher(Cipher.DECRYPT_MODE).doFinal(encryptionBytes);
        String recovered = new String(recoveredBytes, StandardCharsets.UTF_8);
        return recovered;
    }
}
