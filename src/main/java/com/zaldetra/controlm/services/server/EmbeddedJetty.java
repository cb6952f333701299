/*
 * Starts the REST server. start loads automation-api.properties, sets the static
 * RunEnvironment.isURITokenAllowed flag, and builds a Spring web context from WebConfig. One
 * context backs both the ContextLoaderListener and the DispatcherServlet, and every request first
 * passes DisableFilter. start returns the started Jetty server, and main waits on it. WebConfig
 * also turns any ApiException thrown by a controller into an error response.
 */
package com.zaldetra.controlm.services.server;

import com.zaldetra.controlm.utils.Utils;

import io.swagger.api.ApiException;
import io.swagger.model.ErrorData;
import io.swagger.model.ErrorList;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EnumSet;
import java.util.Properties;

import javax.servlet.DispatcherType;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.context.ContextLoaderListener;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

/**
 * The REST server: Spring MVC on an embedded Jetty, behind DisableFilter, listening on localhost at
 * the port of EM_HOME/etc/emweb/automation-api/automation-api.properties.
 */
public class EmbeddedJetty {
    private static final Logger logger = LoggerFactory.getLogger(EmbeddedJetty.class.getName());

    public static void main(String[] args) throws Exception {
        // join blocks the main thread until Jetty stops.
        start().join();
    }

    public static Server start() throws Exception {
        Path propertiesFile = Paths.get(Utils.getEmHome(), "etc", "emweb", "automation-api", "automation-api.properties");
        Properties properties = new Properties();
        // A missing file makes start fail before any server is created.
        try (InputStream in = Files.newInputStream(propertiesFile)) {
            properties.load(in);
        }
        // A missing value, or anything other than "true" in any case, gives false. The flag is set
        // before the server starts, so every request sees it.
        RunEnvironment.isURITokenAllowed = Boolean.parseBoolean(properties.getProperty("allow_token_in_uri"));
        // A missing port fails with NullPointerException, and one that is not a number fails with
        // NumberFormatException.
        int port = Integer.parseInt(properties.getProperty("port").trim());

        AnnotationConfigWebApplicationContext context = new AnnotationConfigWebApplicationContext();
        context.register(WebConfig.class);
        ServletContextHandler handler = new ServletContextHandler();
        // The listener refreshes the context when Jetty starts the handler; the servlet is handed
        // the same instance instead of building its own.
        handler.addEventListener(new ContextLoaderListener(context));
        // The filter runs for REQUEST dispatches only, not for forwards or error dispatches.
        handler.addFilter(DisableFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addServlet(new ServletHolder(new DispatcherServlet(context)), "/*");

        // Bound to localhost, so the server cannot be reached from other machines through this
        // listener.
        Server server = new Server(new InetSocketAddress("localhost", port));
        server.setHandler(handler);
        // Fails here if the port is already in use.
        server.start();
        logger.info("REST server listening on port {}", port);
        return server;
    }

    @Configuration
    @EnableWebMvc
    @ComponentScan({"com.zaldetra.controlm.services.server", "test.swagger.api"})
    @ControllerAdvice
    public static class WebConfig {

        /**
         * An ApiException answers with its status and the errors JSON.
         */
        @ExceptionHandler(ApiException.class)
        public ResponseEntity<ErrorList> handleApiException(ApiException e) {
            ErrorList errorList;
            // An ErrorListException keeps its own list. Any other ApiException becomes a list of
            // one error holding its message, and the response status is always the exception's
            // status.
            if (e instanceof ErrorListException) {
                errorList = ((ErrorListException) e).getErrorList();
            } else {
                errorList = new ErrorList();
                ErrorData error = new ErrorData();
                error.setMessage(e.getMessage());
                errorList.getErrors().add(error);
            }
            return ResponseEntity.status(e.getStatus()).body(errorList);
        }
    }
}
