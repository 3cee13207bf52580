// Stand-in for Minecraft's EntityArgument (players form): a player name or @s/@p/@a/@r selector resolved against the server.
package net.minecraft.commands.arguments;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    public record Selector(String text) {
    }

    private EntityArgument() {
    }

    public static EntityArgument m_91470_() {
        return new EntityArgument();
    }

    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        String text = context.getArgument(name, Selector.class).text();
        CommandSourceStack source = context.getSource();
        List<ServerPlayer> all = source.m_81377_().m_6846_().m_11314_();
        List<ServerPlayer> found = new ArrayList<>();
        switch (text) {
            case "@s" -> {
                if (source.m_230896_() != null) {
                    found.add(source.m_230896_());
                }
            }
            case "@a" -> found.addAll(all);
            case "@p", "@r" -> {
                if (!all.isEmpty()) {
                    found.add(text.equals("@r") ? all.get((int) (Math.random() * all.size())) : nearest(all, source));
                }
            }
            default -> {
                for (ServerPlayer player : all) {
                    if (player.m_36316_().getName().equalsIgnoreCase(text) || player.m_20148_().toString().equals(text)) {
                        found.add(player);
                    }
                }
            }
        }
        if (found.isEmpty()) {
            throw new CommandSyntaxException("No player was found");
        }
        return found;
    }

    private static ServerPlayer nearest(List<ServerPlayer> players, CommandSourceStack source) {
        ServerPlayer best = players.get(0);
        for (ServerPlayer player : players) {
            if (player.m_20182_().m_82557_(source.m_81371_()) < best.m_20182_().m_82557_(source.m_81371_())) {
                best = player;
            }
        }
        return best;
    }

    @Override
    public Selector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        // Only the bare @s, @a, @p and @r are accepted; Minecraft's parser also reads @e and
        // bracketed options such as [limit=1] before rejecting non-players.
        if (text.isEmpty() || text.startsWith("@") && !List.of("@s", "@a", "@p", "@r").contains(text)) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid name or UUID", reader.getString(), start);
        }
        return new Selector(text);
    }
}
