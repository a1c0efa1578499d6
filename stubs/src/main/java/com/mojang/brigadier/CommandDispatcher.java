// Stand-in for brigadier, which no registry here serves: only what the mod and the stand-in server call.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses a typed line word by word down the registered trees and runs the deepest command reached. */
public class CommandDispatcher<S> {
    private static final Pattern TOKEN = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"|(\\S+)");
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> choices = roots;
        ArgumentBuilder<S, ?> node = null;
        Matcher m = TOKEN.matcher(input);
        while (m.find()) {
            String word = m.group(2) != null ? m.group(2) : m.group(1).replaceAll("\\\\(.)", "$1");
            node = match(choices, word, source);
            if (node == null) break;
            if (node.getLiteral() == null) arguments.put(node.getName(), word);
            choices = node.getArguments();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** A literal that equals the word wins over an argument, as in brigadier; nodes the source may not use are hidden. */
    private ArgumentBuilder<S, ?> match(List<ArgumentBuilder<S, ?>> choices, String word, S source) {
        ArgumentBuilder<S, ?> argument = null;
        for (ArgumentBuilder<S, ?> child : choices) {
            if (!child.getRequirement().test(source)) continue;
            if (word.equals(child.getLiteral())) return child;
            if (child.getLiteral() == null && argument == null) argument = child;
        }
        return argument;
    }
}
