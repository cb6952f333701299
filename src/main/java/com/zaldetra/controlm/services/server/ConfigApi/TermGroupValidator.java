/*
 * Checks a list of term groups against fixed lists of allowed fields, operators and job types,
 * where each group is a list of three-item matchings of field, operator and value. validate stores
 * the result, the context path and the current term and matching indexes in fields.
 * addValidationMessage reads those fields to build a location such as path[1][2][0] for each
 * error. Errors are collected rather than thrown, so one bad matching can add several messages.
 * The return value reports the result's overall validity.
 */
package com.zaldetra.controlm.services.server.ConfigApi;

import com.zaldetra.controlm.studio.applicationServices.validation.IValidator;
import com.zaldetra.controlm.studio.applicationServices.validation.ValidationEngineContext;
import com.zaldetra.controlm.studio.applicationServices.validation.ValidationMessage;
import com.zaldetra.controlm.studio.applicationServices.validation.ValidationResult;
import com.zaldetra.controlm.studio.applicationServices.validation.ValidationReturn;
import com.zaldetra.controlm.studio.infrastructure.interfaces.IValidationMessage;
import com.zaldetra.controlm.studio.infrastructure.interfaces.ValidationSeverity;

import io.swagger.model.Matching;
import io.swagger.model.TermGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Service
public class TermGroupValidator implements IValidator {

    /**
     * Set at the start of each validate call and read by addValidationMessage; the indexes start
     * at -1, which addValidationMessage treats as no index.
     */
    private ValidationResult result;
    private String path;
    private int termIndex = -1;
    private int matchingIndex = -1;
    private List<String> possibleFields = Arrays.asList("Application", "ApplicationType", "Command", "ControlmServer", "Host", "Critical", "Cyclic", "Description", "SubApplication", "JobName", "FileName", "FilePath", "NjeNode", "OrderDate", "Folder", "Runas", "Rba", "JobType", "EmbeddedScript");
    private List<String> possibleOperators = Arrays.asList("eq", "ne", "ge", "le", "like");
    private List<String> possibleJobTypes = Arrays.asList("Job", "Task", "SmartFolder", "Detached", "Command", "Dummy");

    @Override
    public ValidationReturn validate(ValidationEngineContext context, ValidationResult result) {

        this.result = result;
        this.path = context.getPath();

        Object value = context.getDataContext().getValue();
        // Spring's Assert throws IllegalArgumentException here, so a value of any other list type
        // aborts validation instead of adding a message.
        Assert.isTrue(value instanceof ArrayList, "value should be instance of ArrayList");

        ArrayList termGroupList = (ArrayList) value;
        termIndex = 0;
        while (termIndex < termGroupList.size()) {
            Object termGroupObject = termGroupList.get(termIndex);
            Assert.isTrue(termGroupObject instanceof TermGroup, "termGroupObject should be instance of TermGroup");

            TermGroup termGroup = (TermGroup) termGroupObject;
            // Reset for each group, so message paths restart at [0] for that group's matchings.
            matchingIndex = 0;
            while (matchingIndex < termGroup.size()) {
                Matching matching = termGroup.get(matchingIndex);
                if (matching.size() != 3) {
                    // Passing -1 leaves off the item index, so the message points at the matching
                    // itself, as in path[0][1].
                    addValidationMessage(-1, "matching should be contains exactly 3 items");
                } else {
                    String field = matching.get(0);
                    String oper = matching.get(1);
                    String fvalue = matching.get(2);
                    if(StringUtils.isEmpty(field)) {
                        // Each item-level check passes index 0, so every field, operator or value
                        // message ends in [0], as in path[1][2][0].
                        addValidationMessage(0, "Field is missing");
                    }

                    // Skipped when the field is empty, so a missing field is reported only once;
                    // the lookup is case-sensitive.
                    if(!StringUtils.isEmpty(field) && !possibleFields.contains(field)) {
                        addValidationMessage(0, "Field should be one of " + String.join(",", possibleFields));
                    }

                    if(StringUtils.isEmpty(oper)) {
                        addValidationMessage(0, "Operation is missing");
                    }

                    if(!StringUtils.isEmpty(oper) && !possibleOperators.contains(oper)) {
                        addValidationMessage(0, "Operator should be one of " + String.join(",", possibleOperators));
                    }

                    if(StringUtils.isEmpty(fvalue)) {
                        addValidationMessage(0, "Value is missing");
                    }

                    if(fvalue != null && fvalue.length() > 255) {
                        addValidationMessage(0, "Value should not exceed 255 characters");
                    }

                    // Only the exact lowercase strings are accepted, so "True" or "1" adds a
                    // message; an empty value is left to the missing-value check.
                    if(("Critical".equals(field) || "Cyclic".equals(field) || "EmbeddedScript".equals(field)) &&
                            !StringUtils.isEmpty(fvalue) && !fvalue.equals("true") && !fvalue.equals("false")) {
                        addValidationMessage(0, "Value must be true or false");
                    }

                    if(!StringUtils.isEmpty(fvalue) && "JobType".equals(field)) {
                        // Items are not trimmed, so "Job, Task" fails on " Task"; each bad item
                        // adds its own copy of the message.
                        String[] jobTypeValues = fvalue.split(",");
                        for(String jobTypeValue: jobTypeValues) {
                            if (!possibleJobTypes.contains(jobTypeValue)) {
                                addValidationMessage(0, "Job types should be a list of the following values " + String.join(",", possibleJobTypes));
                            }
                        }
                    }
                }
                matchingIndex++;
            }
            termIndex++;
        }
        return new ValidationReturn(this.result.isValid(), 0);
    }

    /**
     * Builds path plus [term][matching][item] and omits any index that is -1. With path "Filter",
     * term 1, matching 2 and index 0, the context path is "Filter[1][2][0]". Every message gets
     * Error severity.
     */
    private void addValidationMessage(int index, String msg) {
        IValidationMessage message = new ValidationMessage();
        StringBuilder sb = new StringBuilder();
        sb.append(path);
        if (-1 < termIndex)
            sb.append(String.format("[%d]", termIndex));
        if (-1 < matchingIndex)
            sb.append(String.format("[%d]", matchingIndex));
        if (-1 < index)
            sb.append(String.format("[%d]", index));
        message.setContextPath(sb.toString());
        message.setMessage(msg);
        message.setSeverity(ValidationSeverity.Error.getValue());
        this.result.addMessage(message);
    }
}
