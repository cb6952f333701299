/*
 * Resolves a request's backend URL from pattern/URL pairs configured in the servlet context, and
 * supplies the pairs' absolute targets to EMGateway's watchdog setup. Pairs come from a
 * comma-separated target_uri_mapping parameter followed by numbered target_uri_mapping.N
 * parameters. getTargetUriParam walks them in that order, preferring the longest pattern that
 * prefixes the path after automation-api, then the first pattern the request URL ends with, then
 * the parent resolver.
 */
package com.zaldetra.controlm.gateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class TargetUrlResolverMulti extends TargetUrlResolverDefault {
    private static final Logger logger = Logger.getLogger(TargetUrlResolverMulti.class.getName());

    private static final String MAPPING_PARAM = "target_uri_mapping";
    /**
     * Marks a mapped URL whose leading placeholder is replaced by the request URL up to
     * /automation-api.
     */
    private final String selfRef = "self_ref";

    @Override
    public String getTargetUriParam(HttpServletRequest request) {
        ServletContext context = request.getSession().getServletContext();
        String[] pairs = mappingPairs(context);
        String redirectUrl = "";
        String chosenPair = null;
        String matchingRedirectUrl = null;

        if (pairs.length == 0) {
            return super.getTargetUriParam(request);
        }

        String[] patterns = mappingPatterns(pairs);
        int matchScore = -1;

        for (String pair : pairs) {

            // each pair is "<pattern> <URL>", matching is case sensitive
            String[] entry = pair.split(" ");

            // Pairs must split into exactly two parts on single spaces, so a double space or an
            // extra field causes the pair to be logged and skipped.
            if (entry.length != 2) {
                logger.severe("target_uri_mapping parameter of servlet context have a wrong textual part: " +
                        pair + ", should be like '<pattern>|<URL>'");
            } else {
                String requestUrl = request.getRequestURL().toString();

                redirectUrl = entry[1];
                logger.info("requestUrl: " + requestUrl);

                if (requestUrl.contains(entry[0]) && redirectUrl.startsWith(selfRef)) {
                    String origUrl = requestUrl.substring(0, requestUrl.indexOf("/automation-api"));
                    logger.info("origUrl: " + origUrl);
                    redirectUrl = redirectUrl.replace(selfRef, origUrl);
                }

                // To make search relative to the CM URL sent in the API
                int index = requestUrl.indexOf("automation-api");
                String apiPath = requestUrl.substring(index + "automation-api".length());

                logger.info("apiPath: " + apiPath);

                String pattern = entry[0];
                if (usesPrefixRewrite(pattern, entry[1], patterns)) {

                    // Checking with apiPath, the longest matching pattern wins
                    if (apiPath.startsWith(pattern) && matchScore < pattern.length()) {
                        logger.info("matchingEntry: " + pattern);

                        chosenPair = apiPath.substring(pattern.length());
                        matchScore = pattern.length();
                        matchingRedirectUrl = redirectUrl;
                    }
                }

                //Checking with requestURL
                if (requestUrl.endsWith(pattern) && chosenPair == null) {
                    logger.info("requestUrl.endsWith: " + redirectUrl);
                    return redirectUrl;
                }
            }
        }

        if (chosenPair != null) {
            logger.info("chosenPair: " + chosenPair);
            logger.info("redirectUrl: " + redirectUrl);

            // matchingRedirectUrl is set together with chosenPair, so the remainder joins the
            // winning pair's URL, not the last one examined.
            redirectUrl = matchingRedirectUrl == null ? redirectUrl : matchingRedirectUrl;
            String redirectUrlChosenPair = redirectUrl + chosenPair;
            logger.info("redirectUrlChosenPair: " + redirectUrl + chosenPair);
            return redirectUrlChosenPair;
        }

        logger.info("super.getTargetUriParam(request): " + super.getTargetUriParam(request));
        return super.getTargetUriParam(request);
    }

    /**
     * EMGateway pairs its extra watchdog scripts with these targets by position; self_ref and
     * other non-http targets are dropped.
     */
    public static String[] getTargetsFromMapping(ServletContext context) {
        String[] pairs = mappingPairs(context);
        return Arrays.stream(pairs)
                .map((String s) -> s.split(" ")) // split string to two parts
                .filter((String[] a) -> a.length == 2)
                .map((String[] a) -> editMappedUrl(a[0], a[1]))
                .filter(TargetUrlResolverMulti::isAbsoluteHttpTarget)
                .toArray(String[]::new);
    }

    private static boolean isAbsoluteHttpTarget(String target) {
        return target.startsWith("http://") || target.startsWith("https://");
    }

    /**
     * Comma entries of the bare parameter come first, trimmed and with empty ones dropped; indexed
     * values follow unsplit and untrimmed. The bare name lacks the dot, so it is not collected
     * twice.
     */
    static String[] mappingPairs(ServletContext context) {
        List<String> pairs = new ArrayList<>();

        String single = context.getInitParameter(MAPPING_PARAM);
        if (single != null) {
            String[] tokens = single.split(",");
            for (int i = 0; i < tokens.length; i++) {
                String trimmed = tokens[i].trim();
                if (!trimmed.isEmpty()) {
                    pairs.add(trimmed);
                }
            }
        }

        List<String> indexedNames = new ArrayList<>();
        Enumeration<String> names = context.getInitParameterNames();
        if (names != null) {
            while (names.hasMoreElements()) {
                String name = names.nextElement();
                if (name.startsWith(MAPPING_PARAM + ".")) {
                    indexedNames.add(name);
                }
            }
        }
        indexedNames.sort(Comparator.comparingInt(TargetUrlResolverMulti::mappingIndex));
        for (String indexedName : indexedNames) {
            pairs.add(context.getInitParameter(indexedName));
        }

        return pairs.toArray(new String[pairs.size()]);
    }

    /**
     * Sorting is numeric, so .2 precedes .10; a non-numeric suffix sorts after all numbered names,
     * and the stable sort keeps those in enumeration order.
     */
    private static int mappingIndex(String name) {
        String suffix = name.substring(MAPPING_PARAM.length() + 1);
        try {
            return Integer.parseInt(suffix);
        } catch (NumberFormatException ignored) {
            return Integer.MAX_VALUE;
        }
    }

    private static String[] mappingPatterns(String[] pairs) {
        String[] patterns = new String[pairs.length];
        for (int i = 0; i < pairs.length; i++) {
            String[] parts = pairs[i].split(" ");
            if (parts.length == 2) {
                patterns[i] = parts[0];
            }
        }
        return patterns;
    }

    private static boolean usesPrefixRewrite(String pattern, String target, String[] patterns) {
        boolean targetEndsWithPattern = pattern.length() > 1 && target.endsWith(pattern);
        if (!targetEndsWithPattern) {
            return true;
        }
        return Arrays.stream(patterns)
                .anyMatch(other -> other != null
                        && other.length() > pattern.length()
                        && other.startsWith(pattern));
    }

    private static String editMappedUrl(String pattern, String target) {
        // removes a trailing pattern such as /cm1/rest/v1 from http://<host>:8080/cm1/rest/v1
        if (target.startsWith("http")
                && pattern.length() > 1
                && target.endsWith(pattern)) {
            return target.substring(0, target.length() - pattern.length());
        }
        return target;
    }
}
