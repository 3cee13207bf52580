/*
 * Runs before Pointblank's tooltip gathering. For FeatureProvider items it writes its own lines
 * into the event and cancels the original handler; for any other item it returns without
 * cancelling, so Pointblank's code runs unchanged. Lines are collected into one list first, in
 * this order: description lines, feature descriptions, then attachment lines. Only then are they
 * added to the event.
 */
package org.bridatro.pointblankevents.mixin.client;

import com.mojang.datafixers.util.Either;
import com.vicmatskiv.pointblank.attachment.AttachmentHost;
import com.vicmatskiv.pointblank.client.ClientEventHandler;
import com.vicmatskiv.pointblank.feature.Feature;
import com.vicmatskiv.pointblank.feature.FeatureProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;

import org.jetbrains.annotations.NotNull;
import org.bridatro.pointblankevents.client.AttachmentTooltipFormatter;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Replaces Pointblank's tooltip gathering for {@link FeatureProvider} items: description lines, non-empty feature
 * descriptions in red, and attachment lines formatted by {@link AttachmentTooltipFormatter}.
 */
@Mixin(ClientEventHandler.class)
public class ClientEventHandlerTooltipMixin
{
    @Inject(method = "onGatherTooltipComponents", at = @At("HEAD"), cancellable = true, remap = false)
    private void overrideGatherTooltipComponents(@NotNull RenderTooltipEvent.GatherComponents event, @NotNull CallbackInfo ci)
    {
        ItemStack itemStack = event.getItemStack();
        Item item = itemStack.m_41720_();
        // For items that aren't FeatureProviders nothing is added and the original handler
        // proceeds.
        if (item instanceof FeatureProvider featureProvider)
        {
            List<Either<FormattedText,TooltipComponent>> elements = event.getTooltipElements();

            // Copied into a new list so appending features and attachments leaves the provider's
            // own list unchanged.
            List<Component> components = new ArrayList<>(featureProvider.getDescriptionTooltipLines());
            for (Feature feature : featureProvider.getFeatures())
            {
                // The red style goes on a mutable copy, so the feature's own description component
                // is not altered.
                MutableComponent featureDescription = feature.getDescription().m_6881_().m_130940_(ChatFormatting.RED);
                // Compared by identity against the empty-contents constant, so features whose
                // description has no text add no blank line.
                if (featureDescription.m_214077_() != ComponentContents.f_237124_)
                {
                    components.add(featureDescription);
                }
            }

            if (item instanceof AttachmentHost attachmentHost)
            {
                // Screen.m_96638_ passes the current shift-key state, letting the formatter choose
                // its layout.
                AttachmentTooltipFormatter.append(components, attachmentHost, itemStack, Screen.m_96638_());
            }

            for (Component c : components)
            {
                // Either.left marks each line as plain text rather than a TooltipComponent.
                elements.add(Either.left(c));
            }

            // Cancelling after the lines are added stops Pointblank's own gathering from also
            // running for this item.
            ci.cancel();
        }
    }
}
