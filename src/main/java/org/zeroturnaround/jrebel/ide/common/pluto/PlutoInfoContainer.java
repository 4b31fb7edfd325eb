package org.zeroturnaround.jrebel.ide.common.pluto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Startup instructions as a tree of records parsed from a template (see StepParser). Headers of
 * level 1, 2 and 3 name the JVM, the target environment and the OS, and the level 4 headers under
 * them are the numbered steps, each holding the text and code items that follow it. A header may
 * name several choices separated by '|', e.g. "### Linux | macOS", so they share one record.
 */
public class PlutoInfoContainer {

  public static class Record {
    private final StepParser.Result parsed;
    private final List<String> names;
    private final List<Record> records = new ArrayList<>();
    private final List<StepParser.Result> items = new ArrayList<>();

    Record(StepParser.Result parsed) {
      this.parsed = parsed;
      this.names = parsed == null ? Collections.<String>emptyList() : Arrays.asList(parsed.getText().split("\\s*\\|\\s*"));
    }

    public String getName() {
      return parsed == null ? "" : parsed.getText();
    }

    /**
     * True for the root, which the container makes itself and no header of the template names.
     */
    public boolean isFake() {
      return parsed == null;
    }

    public StepParser.Result getParsed() {
      return parsed;
    }

    public List<Record> getRecords() {
      return records;
    }

    public List<StepParser.Result> getItems() {
      return items;
    }
  }

  private final Record root = new Record(null);

  public PlutoInfoContainer(String template) {
    // path.get(i) is the open record of level i; text and code go to the deepest open one.
    List<Record> path = new ArrayList<>(Collections.singletonList(root));
    for (StepParser.Result r : StepParser.parse(template)) {
      int level = r.getLevel();
      if (level == 0) {
        path.get(path.size() - 1).items.add(r);
        continue;
      }
      while (path.size() > level) {
        path.remove(path.size() - 1);
      }
      // A header deeper than the open level hangs under the deepest open record.
      Record record = new Record(r);
      path.get(path.size() - 1).records.add(record);
      path.add(record);
    }
  }

  public Record getRoot() {
    return root;
  }

  /**
   * The record reached from the root by choosing, level by level, the child that names each path
   * item, or null when some item matches no child.
   */
  public Record findForPath(String[] path) {
    Record current = root;
    for (String name : path) {
      Record next = null;
      for (Record r : current.records) {
        if (r.names.contains(name)) {
          next = r;
          break;
        }
      }
      if (next == null) {
        return null;
      }
      current = next;
    }
    return current;
  }

  /**
   * The names of the records depth levels below record, each once, in template order.
   */
  public List<String> extractUniqueNames(Record record, int depth) {
    Set<String> names = new LinkedHashSet<>();
    collectNames(record, depth, names);
    return new ArrayList<>(names);
  }

  private static void collectNames(Record record, int depth, Set<String> names) {
    for (Record r : record.records) {
      if (depth <= 1) {
        names.addAll(r.names);
      } else {
        collectNames(r, depth - 1, names);
      }
    }
  }
}
