// Stand-in for Minecraft's ResourceLocationArgument: parses a "namespace:path" id.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.resources.ResourceLocation;

public class ResourceLocationArgument implements ArgumentType<ResourceLocation> {
    public static ResourceLocationArgument m_106984_() {
        return new ResourceLocationArgument();
    }

    @Override
    public ResourceLocation parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Reads Brigadier's unquoted characters, so stops at ':' or '/', unlike Minecraft.
        ResourceLocation id = ResourceLocation.m_135820_(reader.readUnquotedString());
        if (id == null) {
            reader.setCursor(start);
            throw new CommandSyntaxException("Invalid ID", reader.getString(), start);
        }
        return id;
    }
}
