/*
 * Gates two kinds of APIs: those marked future, and those limited to a range of EM versions.
 * Future APIs are on while the static flag is set, or once the automation-api-future.ini resource
 * is found, which sets the flag for good. isFutureApiEnabled gives springfox a predicate that
 * hides FutureApi-annotated handlers while disabled. isApiAllowed applies the same rule and the
 * version limits when an API is called, refusing with 404.
 */
package com.zaldetra.controlm.services.server;

import com.zaldetra.controlm.studio.infrastructure.ResourceLocator;
import com.google.common.base.Predicate;

import io.swagger.api.ApiException;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

import springfox.documentation.RequestHandler;

public class FutureApiEnabler {

    private static final String FILE_NAME = "automation-api-future.ini";
    private static final Logger logger = LoggerFactory.getLogger(FutureApiEnabler.class.getName());
    private static boolean isEnabled;

    public static boolean isIsEnabled() {
        return isEnabled;
    }

    public static void setIsEnabled(boolean isEnabled) {
        FutureApiEnabler.isEnabled = isEnabled;
    }

    public static Predicate<RequestHandler> isFutureApiEnabled(){
        // Runs for each request handler, and each run looks up the resource again.
        return  input -> (isFutureApiEnvEnabled() || !input.isAnnotatedWith(FutureApi.class));
    }

    public static boolean isFutureApiEnvEnabled() {
        // Finding the file only ever sets the flag to true; this method never clears it.
        InputStream propertiesFile = ResourceLocator.getResource(FILE_NAME);
        if(propertiesFile != null) {
            logger.info("Feature api disables but was enabled by file: {}", FILE_NAME);
            setIsEnabled(true);
        }
        return isEnabled;
    }

    /**
     * Refuses (404) a future API while future APIs are not enabled, and an API outside its EM
     * versions [minEmVersion, maxEmVersion]; an empty value sets no limit.
     */
    public static boolean isApiAllowed(String future, String minEmVersion, String apiName, String currentEmVersion, String maxEmVersion) throws ApiException {
        // Only "true" in any case marks an API as future; null or any other text does not.
        if (Boolean.parseBoolean(future) && !isFutureApiEnvEnabled()) {
            throw new ApiException(HttpStatus.NOT_FOUND, "API " + apiName + " is not available");
        }
        // && binds tighter than ||, so either bound alone refuses. Current "9.0.20" with minimum
        // "9.0.21" compares -1 and is refused.
        if (!minEmVersion.isEmpty() && compareVersions(currentEmVersion, minEmVersion) < 0
                || !maxEmVersion.isEmpty() && compareVersions(currentEmVersion, maxEmVersion) > 0) {
            throw new ApiException(HttpStatus.NOT_FOUND, "API " + apiName + " is not available for EM version " + currentEmVersion);
        }
        return true;
    }

    private static int compareVersions(String version, String other) {
        // Versions are compared numerically, part by part, and missing parts count as 0. "9.0.20"
        // is later than "9.0.3", "9.0" equals "9.0.0", and a non-numeric part throws
        // NumberFormatException.
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return Integer.compare(part, otherPart);
            }
        }
        return 0;
    }
}
