/*
 * Turns parsed startup-instruction steps into SWT controls through one shared instance. convert
 * expands ${{name}} macros in the step text, passes the result through
 * PlutoUtils.processProcSections, then chooses a widget by step type. Headers and plain text
 * become wrapped StyledLabels with an optional prefix; code steps become CodeSnippetPanels capped
 * at 250 pixels tall.
 */
package org.zeroturnaround.eclipse.config.ui.startupinstructions.swt;

import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.zeroturnaround.jrebel.ide.common.pluto.PlutoUtils;
import org.zeroturnaround.jrebel.ide.common.pluto.StepParser;

public class SWTStartupComponentConverter {
  private static final SWTStartupComponentConverter INSTANCE = new SWTStartupComponentConverter(); 
  
  public static SWTStartupComponentConverter getInstance() {
    return INSTANCE;
  }
  
  /**
   * A null Properties leaves the text unchanged. Otherwise every key replaces all its "${{key}}"
   * occurrences, e.g. HOME=/opt turns "${{HOME}}/bin" into "/opt/bin". Placeholders with no
   * matching key stay as written.
   */
  private static String replaceMacroses(Properties macroses, String text) {
    if (macroses == null) {
      return text;
    }
    String result = text;
    for (String key : macroses.stringPropertyNames()) {
      result = result.replace("${{" + key + "}}", macroses.getProperty(key));
    }
    return result;
  }
  
  public Control convert(Composite parent, StepParser.Result parserResult, String textPrefix, boolean darkTheme, Properties macroses) {
    // A null parse result yields no control rather than an error.
    if (parserResult == null) {
      return null;
    }
    switch (parserResult.getType()) {
      // All four header levels currently render exactly like plain text.
      case LEVEL4:
      case LEVEL3:
      case LEVEL2:
      case LEVEL1:
        return makeHeader(parent, textPrefix, PlutoUtils.processProcSections(replaceMacroses(macroses, parserResult.getText())));
      case CODE:
        // Code snippets ignore textPrefix; only text and headers are prefixed.
        return makeForCodeSnippet(parent, PlutoUtils.processProcSections(replaceMacroses(macroses, parserResult.getText())), darkTheme);
      case TEXT:
        return makeForText(parent, textPrefix, PlutoUtils.processProcSections(replaceMacroses(macroses, parserResult.getText())));
      // Any step type not listed above is treated as a programming error and fails loudly.
      default:
        throw new Error("Unexpected type [" + parserResult + ']');
    }
  }
  
  
  private Control makeHeader(Composite parent, String prefix, String text) {
    return makeForText(parent, prefix, text);
  }
  
  private Control makeForText(Composite parent, String prefix, String text) {
    // A null prefix is treated as empty, and the label takes the parent's foreground colour.
    StyledLabel result = new StyledLabel(parent, 16, (prefix == null ? "" : prefix) + text);
    result.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    result.setForeground(parent.getForeground());
    return result;
  }
  
  private Control makeForCodeSnippet(Composite parent, String text, boolean darkTheme) {
    CodeSnippetPanel result = new CodeSnippetPanel(parent, 0, darkTheme, text, 250);
    GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
    result.setData(gd);
    return result;
  }
}
