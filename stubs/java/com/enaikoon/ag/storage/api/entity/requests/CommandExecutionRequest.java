// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity.requests;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;

/** Runs a named server-side command with its parameters. */
@JsonTypeName("commandExecution")
public class CommandExecutionRequest extends ModificationRequest {
    private String command;
    private Map<String, Object> parameters = new HashMap<>();

    public String getCommand() { return command; }
    public void setCommand(String command) { this.command = command; }
    public Map<String, Object> getParameters() { return parameters; }
    public void setParameters(Map<String, Object> parameters) { this.parameters = parameters; }
}
