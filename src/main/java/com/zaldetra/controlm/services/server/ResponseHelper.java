/*
 * Builds Swagger success response bodies: a plain message, a message with the current items after
 * an add or remove, or a message with a group's agents. Each method fills a new model object
 * through its setters and returns it.
 */
package com.zaldetra.controlm.services.server;

import io.swagger.model.AddRemoveSuccessData;
import io.swagger.model.AgentInGroupParams;
import io.swagger.model.AgentsInGroupSuccessData;
import io.swagger.model.SuccessData;

import java.util.List;

public abstract class ResponseHelper {
    public static SuccessData buildSuccessData(String message){
        SuccessData successData = new SuccessData();
        successData.setMessage(message);
        return successData;
    }

    /**
     * Overloads buildSuccessData; passing the list selects the AddRemoveSuccessData body instead
     * of plain SuccessData.
     */
    public static AddRemoveSuccessData buildSuccessData(String message, List<String> currentItems){
        AddRemoveSuccessData successData = new AddRemoveSuccessData();
        successData.setMessage(message);
        successData.setCurrentItems(currentItems);
        return successData;
    }

    public static AgentsInGroupSuccessData buildAgentInGroupSuccessData(String message, List<AgentInGroupParams> currentItems){
        AgentsInGroupSuccessData successData = new AgentsInGroupSuccessData();
        successData.setMessage(message);
        successData.setAgents(currentItems);
        return successData;
    }
}
