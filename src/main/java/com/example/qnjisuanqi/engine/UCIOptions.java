/*
 * Parses the option lines an engine prints during the uci handshake and keeps them by name.
 * addOption splits a line into words, takes the name up to the first "type" word, finds the
 * default value and stores the option. names keeps the order in which names were first seen, while
 * the map holds each name's latest value. clear empties both, which UCIEngineBase.shutDown relies
 * on.
 */
package com.example.qnjisuanqi.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The options an engine lists with "option name ... type ..." lines, in the order listed.
 */
public class UCIOptions {
    /**
     * Names in the order first seen; each name appears only once.
     */
    private final List<String> names = new ArrayList<>();
    private final Map<String, OptionBase> options = new HashMap<>();

    /** One listed option, holding its value as text. */
    public static class OptionBase {
        private final String value;

        OptionBase(String value) {
            this.value = value;
        }

        /** The value as text; "" for an option without one, such as a button. */
        public String getStringValue() {
            return value;
        }
    }

    /**
     * Registers the option of one "option name N type T [default D] [min x] [max y] [var v]..."
     * line. A string default runs to the end of the line, any other default is one word, and
     * "&lt;empty&gt;" stands for "". Other lines are ignored.
     */
    void addOption(String line) {
        String[] tokens = line.trim().split("\\s+");
        // Anything that does not start with "option name" is dropped, such as "id ..." lines or
        // the "" of a timed-out read.
        if (tokens.length < 2 || !"option".equals(tokens[0]) || !"name".equals(tokens[1])) return;
        int typeIdx = Arrays.asList(tokens).indexOf("type");
        // A typeIdx under 3 means there is no name word before "type", and "type" as the last word
        // leaves no type; both kinds of line are ignored.
        if (typeIdx < 3 || typeIdx + 1 >= tokens.length) return;
        // The name is every word between "name" and the first "type", rejoined with single spaces,
        // so "Skill Level" keeps its space.
        String name = String.join(" ", Arrays.copyOfRange(tokens, 2, typeIdx));
        String type = tokens[typeIdx + 1];
        String value = "";
        // The loop stops before the last word, so a trailing "default" with nothing after it
        // leaves the value as "".
        for (int i = typeIdx + 2; i + 1 < tokens.length; i++) {
            if ("default".equals(tokens[i])) {
                // For example, "option name Hash type spin default 16 min 1 max 1024" gives name
                // Hash, type spin and value "16". A string default takes all later words, joined
                // with single spaces.
                value = "string".equals(type)
                        ? String.join(" ", Arrays.copyOfRange(tokens, i + 1, tokens.length))
                        : tokens[i + 1];
                break;
            }
        }
        if ("<empty>".equals(value)) value = "";
        // A repeated name keeps its first place in names and takes the newer value.
        if (!options.containsKey(name)) names.add(name);
        options.put(name, new OptionBase(value));
    }

    /** Drops every registered option. */
    void clear() {
        names.clear();
        options.clear();
    }

    /**
     * Returns the list itself rather than a copy, so clear also empties what callers hold.
     */
    public List<String> getOptionNames() {
        return names;
    }

    /** @return the option, or null when the engine did not list it */
    public OptionBase getOption(String name) {
        return options.get(name);
    }
}
