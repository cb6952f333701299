/*
 * Sends GET, POST and DELETE requests to a REST API with the JDK HttpClient, and returns the reply
 * as a String or a Jackson JsonNode. Each public method builds a request and passes it to
 * sendAndHandle. Every method except the token call builds it through createRequestBuilder, which
 * adds the auth and annotation headers. sendAndHandle picks one of two shared clients by the
 * root-certificate option and hands the response to handleResponse. A non-2xx status becomes a
 * CtmCliException that carries the parsed error list. All state is static and built once when the
 * class loads, so every call shares the same clients, proxy selector and mapper.
 */
package com.zaldetra.controlm.services.provision;

import com.zaldetra.controlm.services.provision.descriptor.CliOptionsDescriptor;
import com.zaldetra.controlm.services.provision.exception.CtmCliException;
import com.zaldetra.controlm.services.provision.logging.ProvisionLogger;
import com.zaldetra.controlm.services.provision.utils.JacksonUtils;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.model.ErrorData;
import io.swagger.model.ErrorList;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

public class RestApiClient {
  private static final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Serves both as the clients' connect timeout and as the timeout set on every request builder.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(120);
  private static final EnvironmentAwareProxySelector PROXY_SELECTOR = new EnvironmentAwareProxySelector();
  /**
   * Used when a root certificate is required. It follows redirects with Redirect.NORMAL, which
   * never goes from HTTPS to HTTP, and picks proxies through PROXY_SELECTOR.
   */
  private static final HttpClient httpClient = HttpClient.newBuilder()
          .connectTimeout(TIMEOUT)
          .followRedirects(HttpClient.Redirect.NORMAL)
          .proxy(PROXY_SELECTOR)
          .build();
  /**
   * Built during static initialization. If the TLS context can't be created, the RuntimeException
   * aborts class loading and no method of this class can be used.
   */
  private static final HttpClient unsafeHttpClient = buildUnsafeHttpClient();
  private static final ProvisionLogger logger = ProvisionLogger.getLogger(RestApiClient.class.getName());

  /**
   * Any responseType other than String or JsonNode is rejected only after a 2xx reply, so the
   * request is still sent.
   */
  public static <T> T getRequest(String url, String token, Class<T> responseType)
          throws IOException, CtmCliException {
    logger.debug("getRequest, url: {}", url);
    HttpRequest request = createRequestBuilder(url, token)
            .GET()
            .build();
    return sendAndHandle(request, responseType);
  }

  /**
   * Builds its request without createRequestBuilder, so it sends no Authorization, x-api-key or
   * annotation headers; it takes no token parameter.
   */
  public static <T> T postRequestForGetToken(String url, Class<T> responseType,
                                                    String requestBody)
          throws IOException, CtmCliException {
    logger.debug("postRequestForGetToken, url: {}", url);
    HttpRequest request = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(TIMEOUT)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .build();
    // Only logs the option; sendAndHandle reads the same flag again to choose the client.
    logger.debug("HTTP Client: Root certificate is {}required", CliOptionsDescriptor.inst().isRootCertificateRequired() ? "": "NOT ");
    return sendAndHandle(request, responseType);
  }

  public static <T> T postRequest(String url, Class<T> responseType, String requestBody, String token)
          throws IOException, CtmCliException {
    logger.debug("postRequest, url: {}", url);
    logger.debug("postRequest, requestBody: {}", requestBody);
    HttpRequest request = createRequestBuilder(url, token)
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .build();

    return sendAndHandle(request, responseType);
  }

  public static <T> T deleteRequest(String url, String token, Class<T> responseType)
          throws IOException, CtmCliException {
    logger.debug("deleteRequest, url: {}", url);
    HttpRequest request = createRequestBuilder(url, token)
            .DELETE()
            .build();

    return sendAndHandle(request, responseType);
  }

  // --- Private helpers ---

  private static HttpRequest.Builder createRequestBuilder(String url, String token) throws IOException {
    HttpRequest.Builder builder = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .timeout(TIMEOUT);

    // The environment JSON is read again on every call, so each request uses whatever it holds at
    // that moment. If isUsingToken is false, the token goes out as a Bearer Authorization header;
    // if true, it goes in x-api-key.
    if (!EnvironmentDetails.isUsingToken(EnvironmentDetails.readEnvJson())) {
      logger.debug("use Authorization");
      builder.header("Authorization", "Bearer " + token);
    } else {
      logger.debug("use x-api-key");
      builder.header("x-api-key", token);
    }
    // The user annotation only decides whether the headers are sent; their values come from the
    // separate subject and description getters.
    if (CliOptionsDescriptor.inst().getUserAnnotation() != null) {
      logger.debug("use Annotation-Subject and Annotation-Description");
      builder.header("Annotation-Subject", CliOptionsDescriptor.inst().getAnnotationSubject());
      builder.header("Annotation-Description", CliOptionsDescriptor.inst().getAnnotationDescription());
    }
    return builder;
  }

  private static <T> T sendAndHandle(HttpRequest request, Class<T> responseType)
          throws IOException, CtmCliException {
    // The option is read per request, so changing it between calls switches the client used for
    // the next call.
    HttpClient client = CliOptionsDescriptor.inst().isRootCertificateRequired()
            ? httpClient : unsafeHttpClient;
    try {
      HttpResponse<String> response = client.send(request,
              HttpResponse.BodyHandlers.ofString());
      return handleResponse(response, responseType);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("HTTP request interrupted", e);
    }
  }

  /**
   * Example: a 204 reply with responseType String returns the empty body. A 404 throws
   * CtmCliException with the message "REST API request failed (HTTP 404)" and the errors parsed
   * from the body.
   */
  static <T> T handleResponse(HttpResponse<String> response, Class<T> responseType)
          throws IOException, CtmCliException {
    String responseBody = response.body();
    int statusCode = response.statusCode();

    // Any status from 200 to 299 inclusive counts as success; redirects have already been followed
    // by the client.
    if (statusCode >= 200 && statusCode < 300) {
      if (responseType.equals(String.class)) {
        return responseType.cast(responseBody);
      }
      if (responseType.equals(JsonNode.class)) {
        return responseType.cast(objectMapper.readTree(responseBody));
      }
      throw new IllegalArgumentException("Unsupported response type: " + responseType.getName());
    }

    // Error response — parse error details and throw CtmCliException
    throw new CtmCliException(
            "REST API request failed (HTTP " + statusCode + ")",
            parseErrors(responseBody)
    );
  }

  /**
   * Parse error response body into a list of ErrorData.
   */
  static List<ErrorData> parseErrors(String responseBody) {
    // The server's errors come back only when the body parses to an ErrorList with a non-empty
    // errors list. Any exception, including a null errList, falls through to the fallback.
    // Example: a plain-text body "Service Unavailable" fails to parse and yields one ErrorData
    // with that text as its message. A body {"errors":[]} also falls back and wraps the JSON text
    // itself, so the result is never empty.
    try {
      ErrorList errList = JacksonUtils.jacksonStrParse(responseBody, ErrorList.class);
      if (errList.getErrors() != null && !errList.getErrors().isEmpty()) {
        return errList.getErrors();
      }
    } catch (Exception ignored) {
      logger.debug("Failed to parse error response as ErrorList: {}", responseBody);
    }
    // Fallback: wrap the raw body as a single error message
    List<ErrorData> fallback = new ArrayList<>();
    ErrorData errorData = new ErrorData();
    errorData.setMessage(responseBody);
    fallback.add(errorData);
    return fallback;
  }

  /**
   * Build an HttpClient that trusts all certificates (used when root certificate is not required).
   */
  private static HttpClient buildUnsafeHttpClient() {
    try {
      TrustManager[] trustAllCerts = new TrustManager[] {
              new X509ExtendedTrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {}
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {}
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}
                @Override
                public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
              }
      };

      SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
      sslContext.init(null, trustAllCerts, new SecureRandom());

      SSLParameters sslParameters = new SSLParameters();
      sslParameters.setEndpointIdentificationAlgorithm("");

      return HttpClient.newBuilder()
              .sslContext(sslContext)
              .sslParameters(sslParameters)
              .followRedirects(HttpClient.Redirect.NORMAL)
              .proxy(PROXY_SELECTOR)
              .connectTimeout(TIMEOUT)
              .build();
    } catch (NoSuchAlgorithmException | KeyManagementException e) {
      throw new RuntimeException("Failed to create unsafe HttpClient", e);
    }
  }
}
