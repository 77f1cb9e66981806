// Stand-in for the game server's command base (not the real API): written from this plug-in's calls; called members only.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public abstract class AbstractCommand {
    private final String name;
    private final List<String> aliases = new ArrayList<>();
    private final List<AbstractCommand> subCommands = new ArrayList<>();
    private final List<Argument<?, ?>> arguments = new ArrayList<>();
    private String permission;

    /**
     * The description is dropped in this stub, while the game server's command keeps it for its
     * help text.
     */
    protected AbstractCommand(String name, String description) {
        this.name = name;
    }

    /**
     * This stub ignores the confirmation flag and runs the command at once, unlike the game
     * server, which makes such a command ask the sender to confirm first.
     */
    protected AbstractCommand(String name, String description, boolean requiresConfirmation) {
        this(name, description);
    }

    public String getName() {
        return name;
    }

    public boolean matches(String label) {
        String l = label.toLowerCase(Locale.ROOT);
        return name.equalsIgnoreCase(l) || aliases.contains(l);
    }

    public void requirePermission(String permission) {
        this.permission = permission;
    }

    public void requireNoPermission() {
        this.permission = null;
    }

    public void addAliases(String... aliases) {
        for (String a : aliases) this.aliases.add(a.toLowerCase(Locale.ROOT));
    }

    public void addSubCommand(AbstractCommand command) {
        subCommands.add(command);
    }

    public <T> Argument<AbstractCommand, T> withRequiredArg(String name, String description, ArgumentType<T> type) {
        return addArg(new Argument<>(name, type, true));
    }

    public <T> Argument<AbstractCommand, T> withOptionalArg(String name, String description, ArgumentType<T> type) {
        return addArg(new Argument<>(name, type, false));
    }

    private <T> Argument<AbstractCommand, T> addArg(Argument<AbstractCommand, T> arg) {
        arguments.add(arg);
        return arg;
    }

    protected abstract CompletableFuture<Void> execute(CommandContext context);

    /** Checks the permission, walks into subcommands, parses the arguments, then executes; false when it did not run. */
    public boolean dispatch(CommandSender sender, String label, List<String> tokens) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Message.raw("You do not have permission to use this command.").color("#FF5555"));
            return false;
        }
        if (!tokens.isEmpty()) {
            for (AbstractCommand sub : subCommands) {
                if (sub.matches(tokens.get(0))) {
                    return sub.dispatch(sender, label + " " + sub.name, tokens.subList(1, tokens.size()));
                }
            }
        }
        long required = arguments.stream().filter(Argument::isRequired).count();
        if (!subCommands.isEmpty() && arguments.isEmpty() || tokens.size() < required || tokens.size() > arguments.size()) {
            sender.sendMessage(Message.raw("Usage: " + usage(label)).color("#FF5555"));
            return false;
        }
        Map<Argument<?, ?>, Object> values = new HashMap<>();
        for (int i = 0; i < tokens.size(); i++) {
            try {
                values.put(arguments.get(i), arguments.get(i).parse(tokens.get(i)));
            } catch (IllegalArgumentException e) {
                sender.sendMessage(Message.raw("Invalid value for " + arguments.get(i).getName() + ": " + tokens.get(i)).color("#FF5555"));
                return false;
            }
        }
        execute(new CommandContext(sender, values));
        return true;
    }

    private String usage(String label) {
        StringBuilder sb = new StringBuilder("/" + label);
        if (!subCommands.isEmpty() && arguments.isEmpty()) {
            sb.append(" <").append(String.join("|", subCommands.stream().map(AbstractCommand::getName).toList())).append(">");
        }
        for (Argument<?, ?> a : arguments) {
            sb.append(a.isRequired() ? " <" : " [").append(a.getName()).append(a.isRequired() ? ">" : "]");
        }
        return sb.toString();
    }
}
