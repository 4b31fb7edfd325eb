package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits a startup instructions template into items. A line of 1 to 4 '#' and a space is a header
 * of that level, lines between two "```" lines form one code snippet, and other lines form text
 * paragraphs that end at a blank line or at the next header or snippet.
 */
public class StepParser {

  public enum Type {
    LEVEL1, LEVEL2, LEVEL3, LEVEL4, CODE, TEXT
  }

  public static class Result {
    private final Type type;
    private final String text;

    Result(Type type, String text) {
      this.type = type;
      this.text = text;
    }

    public Type getType() {
      return type;
    }

    public String getText() {
      return text;
    }

    /**
     * 1 to 4 for headers, 0 for text and code.
     */
    int getLevel() {
      return type.ordinal() < 4 ? type.ordinal() + 1 : 0;
    }

    @Override
    public String toString() {
      return type + ":" + text;
    }
  }

  public static List<Result> parse(String template) {
    List<Result> result = new ArrayList<>();
    StringBuilder block = null;
    boolean code = false;
    for (String line : template.replace("\r", "").split("\n", -1)) {
      if (line.trim().startsWith("```")) {
        flush(result, block, code ? Type.CODE : Type.TEXT);
        block = code ? null : new StringBuilder();
        code = !code;
        continue;
      }
      if (code) {
        block.append(block.length() > 0 ? "\n" : "").append(line);
        continue;
      }
      int level = 0;
      while (level < line.length() && line.charAt(level) == '#') {
        level++;
      }
      if (level >= 1 && level <= 4 && line.length() > level && line.charAt(level) == ' ') {
        flush(result, block, Type.TEXT);
        block = null;
        result.add(new Result(Type.values()[level - 1], line.substring(level).trim()));
      } else if (line.trim().isEmpty()) {
        flush(result, block, Type.TEXT);
        block = null;
      } else {
        block = block == null ? new StringBuilder() : block.append('\n');
        block.append(line.trim());
      }
    }
    // An unclosed snippet still ends at the end of the template.
    flush(result, block, code ? Type.CODE : Type.TEXT);
    return result;
  }

  private static void flush(List<Result> result, StringBuilder block, Type type) {
    if (block != null && block.length() > 0) {
      result.add(new Result(type, block.toString()));
    }
  }
}
