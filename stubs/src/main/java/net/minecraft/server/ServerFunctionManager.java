// Stand-in for Minecraft's ServerFunctionManager: datapack functions (data/<ns>/functions/<path>.mcfunction) run as commands.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.commands.CommandFunction;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

public class ServerFunctionManager {
    private final MinecraftServer server;

    public ServerFunctionManager(MinecraftServer server) {
        this.server = server;
    }

    /**
     * Reads and splits the file on each call, where Minecraft parses functions once at reload and
     * drops any with an unparsable line.
     */
    public Optional<CommandFunction> m_136118_(ResourceLocation id) {
        Optional<Resource> resource = server.m_177941_().m_213713_(
            new ResourceLocation(id.m_135827_(), "functions/" + id.m_135815_() + ".mcfunction"));
        if (resource.isEmpty()) {
            return Optional.empty();
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = resource.get().m_215508_()) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            return Optional.empty();
        }
        return Optional.of(new CommandFunction(id, lines));
    }

    public int m_136112_(CommandFunction function, CommandSourceStack source) {
        int result = 0;
        for (String line : function.lines()) {
            result += server.m_129892_().m_230957_(source, line);
        }
        return result;
    }
}
