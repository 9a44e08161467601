// Stand-in for the vendor's unpublished com.enaikoon storage and JSON library.
package com.enaikoon.ag.storage.api.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** The user on whose behalf entries are written: id, name, company and roles. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgUser {
    private String userId;
    private String userName;
    private String company;
    private List<String> roles = new ArrayList<>();

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public List<String> getRoles() { return roles; }
    public void setRoles(List<String> roles) { this.roles = roles == null ? new ArrayList<>() : roles; }
}
