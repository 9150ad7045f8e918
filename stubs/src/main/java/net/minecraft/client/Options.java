// Stand-in for Minecraft's Options: the movement and mouse keys, particles and smooth lighting.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

public class Options {
	public final KeyMapping f_92085_ = new KeyMapping("key.forward", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_W, "key.categories.movement");
	public final KeyMapping f_92086_ = new KeyMapping("key.left", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_A, "key.categories.movement");
	public final KeyMapping f_92087_ = new KeyMapping("key.back", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_S, "key.categories.movement");
	public final KeyMapping f_92088_ = new KeyMapping("key.right", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_D, "key.categories.movement");
	public final KeyMapping f_92089_ = new KeyMapping("key.jump", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_SPACE, "key.categories.movement");
	public final KeyMapping f_92095_ = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
	public final KeyMapping f_92096_ = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, "key.categories.gameplay");
	private final OptionInstance<ParticleStatus> particles = new OptionInstance<>(ParticleStatus.ALL);
	public boolean ambientOcclusion = true;

	public OptionInstance<ParticleStatus> m_231929_() { return particles; }
}
