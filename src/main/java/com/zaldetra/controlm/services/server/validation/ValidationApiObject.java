/*
 * Collects one call's named input values in insertion order for ApiValidationService.
 */
package com.zaldetra.controlm.services.server.validation;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The input of one operation call, each field under its parameter name, for ApiValidationService.
 */
public class ValidationApiObject {
    private final String operationName;
    /**
     * LinkedHashMap keeps fields in the order they were added. Adding a name twice replaces the
     * value but keeps its first position. getFields hands out this live map.
     */
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public ValidationApiObject(String operationName) {
        this.operationName = operationName;
    }

    public void addField(String name, Object value) {
        fields.put(name, value);
    }

    public String getOperationName() {
        return operationName;
    }

    public Map<String, Object> getFields() {
        return fields;
    }
}
