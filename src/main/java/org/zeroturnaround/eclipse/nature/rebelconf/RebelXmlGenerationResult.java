/*
 * Unchanging pair of generated rebel.xml text and the build tool that produced it, both set only
 * in the constructor.
 */
package org.zeroturnaround.eclipse.nature.rebelconf;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * Wrapper for a generated rebel.xml and its generation build tool
 */
class RebelXmlGenerationResult {

  private final String rebelXmlContent;
  private final BuildTool buildTool;

  RebelXmlGenerationResult(String rebelXmlContent, BuildTool buildTool) {
    this.rebelXmlContent = rebelXmlContent;
    this.buildTool = buildTool;
  }

  String getRebelXmlContent() {
    return rebelXmlContent;
  }

  BuildTool getBuildTool() {
    return buildTool;
  }
}
