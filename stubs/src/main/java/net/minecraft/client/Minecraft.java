// Stand-in for Minecraft's Minecraft: the client singleton; the game fills in the level, player and game mode.
package net.minecraft.client;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
	private static Minecraft instance;
	public ClientLevel f_91073_;
	public LocalPlayer f_91074_;
	public final Options f_91066_ = new Options();
	public MultiPlayerGameMode f_91072_;
	public HitResult f_91077_;
	public Entity f_91076_;
	public Screen f_91080_;
	public final LevelRenderer f_91060_ = new LevelRenderer();
	public final GameRenderer f_91063_ = new GameRenderer();
	public final Gui f_91065_ = new Gui();
	public Entity cameraEntity;
	public boolean paused;
	private final SoundManager soundManager = new SoundManager();
	private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
	private final BlockColors blockColors = new BlockColors();

	public Minecraft() { instance = this; }
	/**
	 * Creates a client when none exists, unlike Minecraft's.
	 */
	public static Minecraft m_91087_() { return instance != null ? instance : new Minecraft(); }
	public static boolean m_91086_() { return m_91087_().f_91066_.ambientOcclusion; }
	public boolean m_91104_() { return paused; }
	public SoundManager m_91106_() { return soundManager; }
	/**
	 * Falls back to the player, unlike Minecraft's.
	 */
	public Entity m_91288_() { return cameraEntity != null ? cameraEntity : f_91074_; }
	public BlockRenderDispatcher m_91289_() { return blockRenderer; }
	public BlockColors m_91298_() { return blockColors; }
}
