/*
 * Provides validation checks for configuration requests; each check either returns quietly or
 * throws an ApiException. Checks on a named ctm go through ThriftCmsApi: getCtm looks the ctm up
 * in the server list, and the agent name length rule reads its version to choose the limit. The
 * other checks work only on their arguments: normalizing versions, confirming external users
 * exist, and validating agent tag names, SSL states and OS types.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.appdev.server.xsd.ComponentType;
import com.zaldetra.controlm.services.server.ExceptionHelper;
import com.zaldetra.controlm.services.server.cms.ThriftCmsApi;
import com.zaldetra.controlm.services.server.validation.ApiValidationService;

import io.swagger.api.ApiException;
import io.swagger.model.ExternalUserData;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class ValidationHelper {

    @Autowired
    ThriftCmsApi thriftCmsApi;

	@Autowired
    ApiValidationService apiValidationService;

    private static final Logger log = LoggerFactory.getLogger(ValidationHelper.class.getName());
    /**
     * Matched against the whole version string; a three-part form such as "9.0.21" fits and is
     * extended with .000.
     */
    private static final String shortVersionRegexString = "(\\d+.\\d.\\d{2})";
    public static final Pattern shortVersionPattern = Pattern.compile(shortVersionRegexString);
    /**
     * Compared with the ctm version parsed as an integer, so the version string from getCtmVersion
     * must be plain digits.
     */
    public final static int version919 = 919;
    private static final int agentTagNameMaxLength = 85;
    //all tag names should contain only characters, numbers and _
    private final static String agentTagNameRegexPattern = "^[A-Za-z0-9_]*$";

    public ComponentType getCtm(String ctmName, HttpServletRequest request) throws Exception {
        log.info("transferAndInstallProduct-validate ctm exists");
        List<ComponentType> ctmList = thriftCmsApi.getCtmsList(request);
        // The first exact, case-sensitive name match wins, and a missing ctm becomes a 400 error.
        Optional<ComponentType> ctmObject = ctmList.stream().filter(x -> x.getComponentKey().getName().equals(ctmName)).findFirst();
        if (!ctmObject.isPresent()) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "ctm " + ctmName + " doesn't exist");
        }
        // Spring's Assert throws IllegalArgumentException when a found ctm has no attributes.
        Assert.isTrue(ctmObject.get().getAttributes() != null, "ctm attributes should be not null");
        return ctmObject.get();
    }

    public String getCtmVersion(String ctmName, HttpServletRequest request) throws Exception {
        return thriftCmsApi.getCtmVersion(request, ctmName);
    }

    public void validateAgentNameLength(String ctmName, String objectName, HttpServletRequest request) throws Exception{
        this.validateAgentNameLength(ctmName, "agent", objectName, request);
    }

    public void validateAgentNameLength(String ctmName, String fieldName, String objectName, HttpServletRequest request) throws Exception{
        log.info("validate "+fieldName+" length");
        // A null or empty name counts as length 0, so it always passes both limits.
        int objectNameLength = StringUtils.isEmpty(objectName) ? 0 : objectName.length();
        log.debug(fieldName +" length is " + objectNameLength);
        String ctmVersion = getCtmVersion(ctmName, request);
        if(ctmVersion == null) {
            throw new ApiException(HttpStatus.BAD_REQUEST, "ctm " + ctmName + " doesn't exist");
        }
        log.warn("ctm version is " + ctmVersion);
        // A non-numeric version throws NumberFormatException here rather than an ApiException.
        int versionNumber = Integer.parseInt(ctmVersion);
        // At version 919 or later the limit is 85 characters, and below it 50: a 60-character name
        // passes on 920 but is rejected on 918.
        if(versionNumber >= version919 && objectNameLength > 85){
            throw new ApiException(HttpStatus.BAD_REQUEST, "The field '" + fieldName + "' should not exceed 85 characters");
        }
        if(versionNumber < version919 && objectNameLength > 50){
            throw new ApiException(HttpStatus.BAD_REQUEST, "The field '" + fieldName + "' should not exceed 50 characters");
        }
    }

    public boolean validateItemIdType(String type) {
        // Exact, case-sensitive comparison; a null type throws NullPointerException.
        return type.equals("CTMS:Agent");
    }

    public String normalizeVersionNumber(String version) {
        // Null or blank input becomes an empty string, which matches neither branch and is
        // returned as is.
        String resultVersion = (version != null && (!StringUtils.isBlank(version))) ? version : "";
        if (shortVersionPattern.matcher(resultVersion).matches()) {
            log.trace("version {} was too short, adding .000", version);
            resultVersion = resultVersion + ".000";
        } else if (resultVersion.contains("(Patch")) {
            resultVersion = resultVersion.replaceAll("\\s\\(Patch.*", "");
            log.debug("original version inlcuded patch, patch was removed, returned version is:{}", resultVersion);
        }
        return resultVersion;
    }

    public void validateExternalUserExist(List<ExternalUserData> existingUsers, List<String> externalUsers) throws ApiException {
        List<String> nonExistingUsers = new ArrayList<>();
        // Names are compared case-sensitively. All missing users are gathered first, so one
        // exception lists every one of them; an empty input list never throws.
        for (String user: externalUsers) {
            ExternalUserData result = existingUsers.stream().filter(existingUser -> user.equals(existingUser.getName())).findAny().orElse(null);
            if(result == null) {
                nonExistingUsers.add(user);
            }
        }
        if(nonExistingUsers.size() > 0) {
            throw ExceptionHelper.getApiException("Add user group failed, following external users do not exist: " + nonExistingUsers.toString());
        }
    }

    public void validateAgentTagName(String tagName) throws ApiException {
        log.info("validating agent tag: "+tagName);
        // Null or empty tag names are accepted without checks.
        if(tagName != null && !tagName.isEmpty())
        {
            if (tagName.length() > agentTagNameMaxLength) {
                throw ExceptionHelper.getApiException("Agent Tag name '"+tagName+"' is too long. The length should be no longer than : "+agentTagNameMaxLength+ " characters");
            }
            // The pattern allows only ASCII letters, digits and underscore; the * would let an
            // empty string match, but empty names never reach this check.
            if(!Pattern.matches(agentTagNameRegexPattern,tagName))
            {
                throw ExceptionHelper.getApiException("Agent Tag name '"+tagName+"' should contain only characters, numbers and _");
            }
        }
    }

    public void validateAgentSslState(String sslState) throws ApiException {
        log.info("validating agent sslState: "+sslState);
        if(sslState != null && !sslState.isEmpty()) {
            // Compared case-insensitively against the enum constants' text, so any casing of the
            // three states passes; null or empty is accepted.
            if( sslState.equalsIgnoreCase(AgentSslState.Default.toString()) || sslState.equalsIgnoreCase(AgentSslState.Enabled.toString())
                    || sslState.equalsIgnoreCase(AgentSslState.Disabled.toString())) {
                log.info("validation for sslState succeeded");
            }
            else
            {
                throw ExceptionHelper.getApiException("SSL State '"+ sslState + "' is not a valid choice. Please use one of the following: "+ AgentSslState.Default +", " + AgentSslState.Enabled +" or " + AgentSslState.Disabled);
            }
        }
    }

    public void validateConfigRequestOsType(String os) throws ApiException {
        log.info("validating Config Request OS Type: "+os);
        // Unlike the SSL and tag checks, a null or empty OS type is rejected, and any other value
        // must equal the text of one of the five constants, ignoring case.
        if(os != null && !os.isEmpty()) {
            if( os.equalsIgnoreCase(ConfigRequestOsType.WIN.toString()) || os.equalsIgnoreCase(ConfigRequestOsType.OS.toString())
                    || os.equalsIgnoreCase(ConfigRequestOsType.OS2200.toString()) || os.equalsIgnoreCase(ConfigRequestOsType.OS400.toString())
                    || os.equalsIgnoreCase(ConfigRequestOsType.MAPPER.toString())) {
                log.info("validation for OS Type succeeded");
            }
            else
            {
                throw ExceptionHelper.getApiException("OS Type '"+ os + "' is not a valid choice. Please use one of the following: "+ ConfigRequestOsType.WIN + " " + ConfigRequestOsType.OS +" " + ConfigRequestOsType.OS2200 + " " + ConfigRequestOsType.OS400 + " " + ConfigRequestOsType.MAPPER);
            }
        } else {
            throw ExceptionHelper.getApiException("OS Type cannot be empty.");
        }
    }
}
