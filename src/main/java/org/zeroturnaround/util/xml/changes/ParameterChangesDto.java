/*
 * Collects a set of parameters to add and a set to remove, plus two boolean bootclasspath flags.
 * The static factories each return a change holding one entry. The getters return the live sets,
 * not copies, so callers can change them. Both sets are HashSets of ParameterDto, and ParameterDto
 * as shown does not override equals or hashCode. Adding the same key twice therefore keeps two
 * entries.
 */
package org.zeroturnaround.util.xml.changes;

import java.util.HashSet;
import java.util.Set;

public class ParameterChangesDto {
  private Set<ParameterDto> parametersToAdd;
  private Set<ParameterDto> parametersToRemove = new HashSet<ParameterDto>();
  /**
   * Both flags start false and are set independently of each other.
   */
  private boolean enableBootclasspath;
  private boolean disableBootclasspath;
  
  public ParameterChangesDto() {
    parametersToAdd = new HashSet<ParameterDto>();
  }
  
  public void addParameterAddition(String paramName) {
    parametersToAdd.add(new ParameterDto(paramName));
  }

  public void addParameterAddition(String paramName, String newValue) {
    parametersToAdd.add(new ParameterDto(paramName, newValue));
  }
  
  public void addParameterAddition(ParameterDto dto) {
    parametersToAdd.add(dto);
  }

  public void addParameterRemoval(String paramName) {
    parametersToRemove.add(new ParameterDto(paramName));
  }

  public void addParameterRemoval(ParameterDto dto) {
    parametersToRemove.add(dto);
  }

  public Set<ParameterDto> getParametersToRemove() {
    return parametersToRemove;
  }

  public Set<ParameterDto> getParametersToAdd() {
    return parametersToAdd;
  }

  public static ParameterChangesDto createAdditionDto(String key, String value) {
    ParameterChangesDto dto = new ParameterChangesDto();
    dto.addParameterAddition(key, value);
    return dto;
  }

  /**
   * Passes a null value, so the parameter renders as the bare key and its prefix is the key alone.
   */
  public static ParameterChangesDto createAdditionDto(String key) {
    ParameterChangesDto dto = new ParameterChangesDto();
    dto.addParameterAddition(key, null);
    return dto;
  }

  public static ParameterChangesDto createRemovalDto(String key) {
    ParameterChangesDto dto = new ParameterChangesDto();
    dto.addParameterRemoval(key);
    return dto;
  }

  public boolean isEnableBootclasspath() {
    return enableBootclasspath;
  }

  public void setEnableBootclasspath(boolean enableBootstrap) {
    this.enableBootclasspath = enableBootstrap;
  }

  public boolean isDisableBootclasspath() {
    return disableBootclasspath;
  }

  public void setDisableBootclasspath(boolean disableBootstrap) {
    this.disableBootclasspath = disableBootstrap;
  }
}
