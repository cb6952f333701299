/*
 * Supports run-as user handling by fetching a named secret through a client obtained per request,
 * encrypting a password for a given ctm, and reporting which encryption a ctm uses. Each of these
 * calls logs any exception and rethrows it as an ApiException built by ExceptionHelper. getSHA512
 * hashes text locally and uses neither injected bean.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.services.server.ExceptionHelper;
import com.zaldetra.controlm.services.server.encrypt.BlowFishEncryption;
import com.zaldetra.controlm.services.server.encrypt.Encryptor;
import com.zaldetra.controlm.services.server.encrypt.EncryptorInterface;
import com.zaldetra.controlm.services.server.interfaces.comm.IClient;
import com.zaldetra.controlm.services.server.interfaces.comm.IClientFactory;

import io.swagger.api.ApiException;

import java.math.BigInteger;
import java.security.MessageDigest;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RunAsUserEncryptionHelper {

    private static final Logger log = LoggerFactory.getLogger(RemoteConfigApiImpl.class.getName());
    /**
     * Reported by getEncryptionType when the ctm's encryptor is Blowfish; every other encryptor
     * type is reported as the AES code "1".
     */
    private static final String blowfish = null;
    private static final String AES = "1";
    @Autowired
    IClientFactory factory;
    @Autowired
    Encryptor encryptor;

    /**
     * Asks the factory for a client for this request, then has that client resolve the named
     * secret; the failure message includes the secret name, not its value.
     */
    public String getSecret(HttpServletRequest request,String secret) throws ApiException {
        try {
            IClient client = factory.getClientInstance(request);
            String plainText = client.getSecret(request, secret);
            log.debug("secret retrieved");
            return plainText;

        }catch (Exception e) {
            log.error(" Get secret Exception" + e.toString());
            throw ExceptionHelper.getApiException(e, "Failed to get secret " + secret);
        }
    }

    public String getSHA512(String input) throws Exception {


        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        digest.reset();
        digest.update(input.getBytes("utf8"));
        // Reads the 64-byte digest as a positive number and prints it as uppercase hex; the format
        // pads with leading zeros only up to 40 digits.
        return String.format("%040X", new BigInteger(1, digest.digest()));
    }

    public String encryptRunAsUser(HttpServletRequest request,String ctm, String plainText) throws ApiException {
        try {
            String encryptedPassword = encryptor.encryptRunAsUser(request, ctm, plainText);
            log.debug("password encrypted");
            return encryptedPassword;

        } catch (Exception e) {
            log.error("Password encryption failed exception" + e.toString());
            throw ExceptionHelper.getApiException(e, "Password encryption failed");
        }

    }

    public String getEncryptionType(HttpServletRequest request,String ctm) throws ApiException {
        try {
            EncryptorInterface encryption = encryptor.getEncryptorTypeByCtmVersion(request, ctm);
            // The encryptor is chosen from the ctm's version, so a version mapped to Blowfish
            // yields null rather than a code string.
            return encryption instanceof BlowFishEncryption ? blowfish : AES;

        } catch (Exception e) {
            log.error("Get encryption type failed" + e.getMessage());
            throw ExceptionHelper.getApiException(e, "Get encryption type failed");
        }

    }
}
