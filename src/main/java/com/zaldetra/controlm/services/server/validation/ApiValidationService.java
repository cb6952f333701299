/*
 * Checks an operation's input fields against rules loaded once from a class-path properties file.
 * validateAndThrow turns the fields into a Jackson tree and picks the keys for the operation. For
 * each key, collect walks the key's field path and gathers every value it reaches, and check tests
 * each of those values. Every failure adds one ErrorData, and all failures are thrown together as
 * a single 400 ErrorListException.
 */
package com.zaldetra.controlm.services.server.validation;

import com.zaldetra.controlm.services.server.ErrorListException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.model.ErrorData;
import io.swagger.model.ErrorList;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Service;

/**
 * Checks an operation's input against the validation definitions in api-validation.properties:
 * {@code <Api>.<operation>.<field>[.<member>...].<rule>=<value>}, with the rules required, pattern,
 * min and max. A path through an array applies to each of its elements.
 */
@Service
public class ApiValidationService {
    private static final String DEFINITIONS = "api-validation.properties";
    private final Properties definitions = new Properties();
    private final ObjectMapper mapper = new ObjectMapper();

    public ApiValidationService() throws IOException {
        // When the resource is missing, getResourceAsStream gives null and Properties.load throws
        // a NullPointerException, so the bean fails to construct.
        try (InputStream in = ApiValidationService.class.getClassLoader().getResourceAsStream(DEFINITIONS)) {
            definitions.load(in);
        }
    }

    public void validateAndThrow(ValidationApiObject apiObject) throws ErrorListException {
        ErrorList errorList = new ErrorList();
        // The trailing dot keeps operation "Run" from taking keys that belong to "RunJobs".
        String prefix = apiObject.getOperationName() + ".";
        // Serializes the field map through Jackson, so model objects appear under their JSON
        // property names and the paths in the keys must use those names.
        JsonNode input = mapper.valueToTree(apiObject.getFields());
        for (String key : definitions.stringPropertyNames()) {
            if (!key.startsWith(prefix)) {
                continue;
            }
            // Everything between the prefix and the last dot is the path, and the last segment is
            // the rule: "Run.jobs.name.pattern" with prefix "Run." gives path "jobs.name" and rule
            // "pattern". A key with no dot after the prefix makes substring throw
            // StringIndexOutOfBoundsException.
            String path = key.substring(prefix.length(), key.lastIndexOf('.'));
            String rule = key.substring(key.lastIndexOf('.') + 1);
            List<JsonNode> values = new ArrayList<>();
            // Yields one node per array element met along the way, or a single node when the path
            // crosses no array.
            collect(input, path.split("\\."), 0, values);
            for (JsonNode value : values) {
                String message = check(rule, definitions.getProperty(key), value);
                if (message != null) {
                    ErrorData error = new ErrorData();
                    // The message starts with the path, for example "jobs.name is required", and
                    // item holds the path alone.
                    error.setMessage(path + " " + message);
                    error.setItem(path);
                    errorList.getErrors().add(error);
                }
            }
        }
        // Throws only after every key has been checked, so the caller receives all failures at
        // once.
        if (!errorList.getErrors().isEmpty()) {
            throw new ErrorListException(HttpStatus.BAD_REQUEST, errorList);
        }
    }

    /**
     * Recurses one path segment at a time. An array is expanded without using up a segment, so
     * "jobs.name" over jobs=[{name:a},{name:b}] yields a and b. node.path returns a MissingNode
     * rather than null for an absent member, so the walk always reaches the end and a missing
     * field still reaches check.
     */
    private static void collect(JsonNode node, String[] path, int index, List<JsonNode> values) {
        if (index == path.length) {
            values.add(node);
        } else if (node.isArray()) {
            node.forEach(element -> collect(element, path, index, values));
        } else {
            collect(node.path(path[index]), path, index + 1, values);
        }
    }

    private static String check(String rule, String expected, JsonNode value) {
        // An absent member and an explicit JSON null are treated the same.
        boolean missing = value.isMissingNode() || value.isNull();
        switch (rule) {
        case "required":
            // Fails only when the rule value parses as true and the field is missing;
            // "required=false" never produces an error.
            return Boolean.parseBoolean(expected) && missing ? "is required" : null;
        case "pattern":
            // Only text values are tested, and matches needs the whole string to match: pattern
            // [A-Z]+ rejects "ab1". Missing values, nulls and numbers pass.
            return value.isTextual() && !value.asText().matches(expected) ? "must match " + expected : null;
        case "min":
            // Compares as BigDecimal, so 10 and 10.0 are equal. With min=1, the value 0.5 fails
            // while a missing or text value passes. A rule value that is not a number throws
            // NumberFormatException, but only when the field is a number.
            return value.isNumber() && value.decimalValue().compareTo(new BigDecimal(expected)) < 0 ? "must be at least " + expected : null;
        case "max":
            return value.isNumber() && value.decimalValue().compareTo(new BigDecimal(expected)) > 0 ? "must be at most " + expected : null;
        default:
            // An unknown rule name aborts the whole validation instead of adding an error.
            throw new IllegalStateException("Unknown validation rule " + rule + " in " + DEFINITIONS);
        }
    }
}
