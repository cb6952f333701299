/*
 * A Jackson bean describing a provisioning repository by name, location and Helix flag.
 */
package io.swagger.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A provisioning repository defined in EM: where its installers are, and whether it is a Helix
 * (SaaS) repository.
 */
public class ProvisionRepo   {
  @JsonProperty("name")
  private String name = null;

  @JsonProperty("location")
  private String location = null;

  /**
   * Boxed Boolean with three states, where null means never set. Using isHelixRepo() directly as a
   * condition throws NullPointerException in that case.
   */
  @JsonProperty("helixRepo")
  private Boolean helixRepo = null;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public Boolean isHelixRepo() {
    return helixRepo;
  }

  public void setHelixRepo(Boolean helixRepo) {
    this.helixRepo = helixRepo;
  }
}
