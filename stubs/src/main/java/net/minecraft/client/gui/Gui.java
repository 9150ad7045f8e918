// Stand-in for Minecraft's Gui: keeps the action-bar message and hands each new text to a sink (printed by default).
package net.minecraft.client.gui;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public class Gui {
	public Component overlayMessage;
	public Consumer<Component> overlaySink = message -> System.out.println("[action bar] " + message.getString());

	public void m_93063_(Component message, boolean animateColor) {
		boolean changed = overlayMessage == null || !overlayMessage.getString().equals(message.getString());
		overlayMessage = message;
		if (changed) overlaySink.accept(message);
	}
}
