// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity.requests;

import com.fasterxml.jackson.annotation.JsonTypeName;

import java.util.HashMap;
import java.util.Map;

/** Generates a report from a server-side template with its parameters. */
@JsonTypeName("generateReport")
public class ReportGeneratorRequest extends ModificationRequest {
    private String report;
    private Map<String, Object> parameters = new HashMap<>();

    public String getReport() { return report; }
    public void setReport(String report) { this.report = report; }
    public Map<String, Object> getParameters() { return parameters; }
    public void setParameters(Map<String, Object> parameters) { this.parameters = parameters; }
}
