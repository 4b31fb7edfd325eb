package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgOpaque;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.IArgument;
import org.zeroturnaround.common.args.parser.ArgsParser;

/**
 * Arguments held in one command line string. preview removes the matching tokens, then puts the
 * added arguments, formatted, in front: "-Xmx1g" with -javaagent:/a.jar added gives
 * "-javaagent:/a.jar -Xmx1g". An addition already present is left where it is; when nothing
 * changes the original string comes back untouched.
 */
public class StringArgStore implements ITransientArgStore<String> {

  private final String original;
  private final ArgFormatter formatter;
  /** When set, an added -Dkey=value replaces the other values of -Dkey. */
  private final boolean propertySupport;

  public StringArgStore(String original, ArgFormatter formatter, boolean propertySupport) {
    this.original = original;
    this.formatter = formatter;
    this.propertySupport = propertySupport;
  }

  public String original() {
    return original;
  }

  @Override
  public String preview(ArgChanges changes) {
    List<String> tokens = ArgsParser.parse(original);
    int count = tokens.size();
    for (IArgument removal : changes.removals()) {
      for (int i = tokens.size() - 1; i >= 0; i--) {
        if (removal.matches(tokens.get(i))) {
          tokens.remove(i);
        }
      }
    }
    boolean changed = tokens.size() != count;
    List<String> added = new ArrayList<String>();
    for (IArgument addition : changes.all()) {
      String s = addition.asString(formatter);
      if (propertySupport && addition instanceof ArgTriple && ((ArgTriple<?>) addition).getKey().startsWith("-D")) {
        for (int i = tokens.size() - 1; i >= 0; i--) {
          if (addition.matches(tokens.get(i)) && !tokens.get(i).equals(s)) {
            tokens.remove(i);
            changed = true;
          }
        }
      }
      if (!tokens.contains(s) && !added.contains(s)) {
        added.add(s);
        changed = true;
      }
    }
    if (!changed) {
      return original;
    }
    added.addAll(tokens);
    return String.join(" ", added);
  }

  @Override
  public boolean contains(IArgument arg) {
    return !findAll(arg).isEmpty();
  }

  @Override
  public List<IArgument> findAll(IArgument arg) {
    List<IArgument> result = new ArrayList<IArgument>();
    for (String token : ArgsParser.parse(original)) {
      if (arg.matches(token)) {
        result.add(new ArgOpaque(token));
      }
    }
    return result;
  }

  @Override
  public Maybe<IArgument> findFirst(IArgument arg) {
    List<IArgument> all = findAll(arg);
    return all.isEmpty() ? Maybe.<IArgument>nothing() : Maybe.just(all.get(0));
  }
}
