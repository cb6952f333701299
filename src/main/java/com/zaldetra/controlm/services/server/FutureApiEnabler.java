package com.zaldetra.controlm.services.server;

import com.zaldetra.controlm.studio.infrastructure.ResourceLocator;
import com.google.common.base.Predicate;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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
        return  input -> (isFutureApiEnvEnabled() || !input.isAnnotatedWith(FutureApi.class));
    }

    public static boolean isFutureApiEnvEnabled() {
        InputStream propertiesFile = ResourceLocator.getResource(FILE_NAME);
        if(propertiesFile != null) {
            logger.info("Feature api disables but was enabled by file: {}", FILE_NAME);
            setIsEnabled(true);
        }
        return isEnabled;
    }
}
