package com.ralvanix.cq.common.content.usstates.usstates.entity;

/**
 * A US State, as listed under the US States etcetera path
 * 
 */
public class USState {

  /**
   * State code
   */
  private String code;

  /**
   * State name
   */
  private String name;

  public String getCode() {
    return code;
  }

  public void setCode(String code) {
    this.code = code;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
