// Stand-in for Minecraft and its mod loader together: a console program that loads Zarith into one
// server level and its client mirror, and turns typed lines into commands and player actions.
package com.brarira.stubs.game;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.client.GroupRenderer;
import com.brarira.zarith.client.VehicleControls;
import com.brarira.zarith.client.ZarithClient;
import com.brarira.zarith.command.ZarithCommands;
import com.brarira.zarith.core.jolt.ZarithJolt;
import com.brarira.zarith.entity.PhysicsBlockEntity;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.network.ZarithNetwork;
import com.brarira.zarith.physics.LevelPhysics;
import com.brarira.zarith.physics.SolidHops;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.blocks.BlockStateArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class StandInGame {
	private static EntityType<PhysicsBlockEntity> physicsBlock;
	public final PrintStream out;
	public final MinecraftServer server = new MinecraftServer();
	public final ServerLevel level = new ServerLevel(server);
	public final ServerPlayer dev = new ServerPlayer(level, "Dev");
	public final Minecraft mc = new Minecraft();
	public final ClientLevel clientLevel = new ClientLevel();
	public final LocalPlayer player = new LocalPlayer(clientLevel, "Dev");
	public final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
	public final List<String> messages = new ArrayList<>();
	private final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl(dev);
	private final Queue<Runnable> toClient = new ArrayDeque<>(), toServer = new ArrayDeque<>();
	private final Set<Integer> mirrored = new HashSet<>();
	private final Map<EntityType<?>, EntityRenderer<BlockGroupEntity>> renderers = new HashMap<>();
	private final List<CompoundTag> saved = new ArrayList<>();
	private float walkForward, walkRight;
	private int walkTicks;

	public StandInGame(Path gameDir, PrintStream out) {
		this.out = out;
		// The loader's part: the mod's entry points, its entity type, commands, network and client hooks.
		Zarith.init(gameDir);
		if (ZarithJolt.load()) say("Physics ready: Jolt " + ZarithJolt.versionString());
		else say("Physics unavailable: " + ZarithJolt.failureReason());
		// Registries live as long as the process, as in the game: a second game in it finds the type registered.
		if (physicsBlock == null) physicsBlock = Registry.m_122965_(BuiltInRegistries.ENTITY_TYPE, ZarithEntities.PHYSICS_BLOCK_ID, ZarithEntities.createPhysicsBlockType());
		EntityType<PhysicsBlockEntity> type = physicsBlock;
		ZarithEntities.bind(() -> type);
		ZarithCommands.register(commands, new CommandBuildContext() {});
		ZarithNetwork.setServerSender((p, data) -> toClient.add(() -> ZarithNetwork.onClient(data)));
		ZarithNetwork.setTrackingSender((entity, data) -> toClient.add(() -> ZarithNetwork.onClient(data)));
		ZarithNetwork.setClientSender(data -> toServer.add(() -> ZarithNetwork.onServer(dev, data)));
		Mob.beforeMove = SolidHops::beforeMove;
		ZarithClient.init();
		renderers.put(type, new GroupRenderer());
		KeyMapping.ALL.put(VehicleControls.SHIFT_UP.getName(), VehicleControls.SHIFT_UP);
		KeyMapping.ALL.put(VehicleControls.SHIFT_DOWN.getName(), VehicleControls.SHIFT_DOWN);
		mc.f_91065_.overlaySink = message -> say("[action bar] " + message.getString());
		// The world: flat stone with its top at y 0, and a pool of water east of the spawn.
		BlockState stone = Blocks.STONE.m_49966_(), water = Blocks.WATER.m_49966_();
		// The world is a fixed patch from -48 to 47 on x and z, four blocks deep, with no ground
		// outside it, unlike the game's generated terrain.
		for (int x = -48; x < 48; x++) {
			for (int z = -48; z < 48; z++) {
				for (int y = -4; y < 0; y++) {
					boolean pool = x >= 8 && x < 14 && z >= -3 && z < 3 && y >= -3;
					level.m_46597_(new BlockPos(x, y, z), pool ? water : stone);
					clientLevel.m_46597_(new BlockPos(x, y, z), pool ? water : stone);
				}
			}
		}
		level.blockChanged = (pos, state) -> toClient.add(() -> clientLevel.m_46597_(pos, state));
		dev.m_7678_(0.5, 0.0, 0.5, 0.0F, 0.0F);
		level.m_7967_(dev);
		player.m_20234_(dev.m_19879_());
		player.m_20084_(dev.m_20148_());
		player.m_7678_(0.5, 0.0, 0.5, 0.0F, 0.0F);
		clientLevel.m_7967_(player);
		mirrored.add(dev.m_19879_());
		mc.f_91073_ = clientLevel;
		mc.f_91074_ = player;
		mc.f_91072_ = new MultiPlayerGameMode();
	}

	private void say(String line) {
		messages.add(line);
		out.println(line);
	}

	/** Runs one typed line; false once the game should stop. */
	public boolean run(String line) {
		String[] w = line.trim().split("\\s+");
		try {
			switch (w[0]) {
				case "" -> { }
				case "quit" -> {
					LevelPhysics.onLevelUnload(level);
					LevelPhysics.onServerStopped();
					return false;
				}
				case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
				case "tp" -> {
					player.m_6034_(d(w[1]), d(w[2]), d(w[3]));
					player.m_20256_(Vec3.f_82478_);
					toDev();
				}
				case "look" -> {
					player.m_146922_(f(w[1]));
					player.m_146926_(f(w[2]));
					toDev();
				}
				case "walk" -> {
					walkForward = f(w[1]);
					walkRight = f(w[2]);
					walkTicks = w.length > 3 ? Integer.parseInt(w[3]) : 10;
					tick(walkTicks);
				}
				case "jump" -> {
					player.m_6862_(true);
					dev.m_6862_(true);
					tick(1);
					player.m_6862_(false);
					dev.m_6862_(false);
				}
				case "sneak" -> {
					player.m_20260_(w[1].equals("on"));
					toDev();
				}
				case "hold" -> {
					ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.m_7745_(new ResourceLocation(w[1])));
					player.m_21008_(InteractionHand.MAIN_HAND, stack);
					dev.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(stack.m_41720_()));
				}
				case "use" -> use();
				case "attack" -> attack(w.length > 1 ? Integer.parseInt(w[1]) : 1);
				case "key" -> {
					KeyMapping key = KeyMapping.ALL.get(w[1].startsWith("key.") ? w[1] : "key." + w[1]);
					if (key == null) throw new IllegalArgumentException("no key " + w[1] + "; keys: " + KeyMapping.ALL.keySet());
					key.setDown(true);
					tick(w.length > 2 ? Integer.parseInt(w[2]) : 1);
					key.setDown(false);
				}
				case "shoot" -> {
					Arrow arrow = EntityType.ARROW.m_20615_(level);
					Vec3 eye = dev.m_146892_(), look = dev.m_20154_();
					arrow.m_5602_(dev);
					arrow.m_6034_(eye.f_82479_, eye.f_82480_ - 0.1, eye.f_82481_);
					arrow.m_6686_(look.f_82479_, look.f_82480_, look.f_82481_, 3.0F, 0.0F);
					level.m_7967_(arrow);
				}
				case "explode" -> {
					Vec3 at = new Vec3(d(w[1]), d(w[2]), d(w[3]));
					// Unlike a game explosion, this only calls the block-group hook, always
					// non-incendiary, and breaks no ordinary blocks itself.
					BlockGroupEntity.onExplosion(level, at, f(w[4]), false);
					say("Explosion at " + at + " power " + w[4]);
				}
				case "summon" -> {
					// Only zombies can be summoned, and all three coordinates are required, unlike
					// the game's summon command, which takes any summonable type and defaults to
					// the caller's position.
					if (!w[1].equals("zombie")) throw new IllegalArgumentException("only zombies can be summoned");
					Entity zombie = EntityType.ZOMBIE.m_20615_(level);
					zombie.m_7678_(d(w[2]), d(w[3]), d(w[4]), 0.0F, 0.0F);
					level.m_7967_(zombie);
				}
				// Unlike the game's setblock command, this takes only integer coordinates with no
				// relative form and no replace, keep or destroy mode, and it prints no feedback.
				case "setblock" -> level.m_46597_(new BlockPos(i(w[1]), i(w[2]), i(w[3])), BlockStateArgument.m_234650_(null).parse(new StringReader(w[4])).m_114669_());
				case "rain" -> {
					// Rain is only on or off, with no thunder or duration, and the client level
					// copies the server's value at once.
					level.m_46734_(w[1].equals("on") ? 1.0F : 0.0F);
					clientLevel.m_46734_(level.m_46722_(1.0F));
				}
				case "entities" -> {
					for (Entity e : level.getAllEntities()) {
						String cells = e instanceof BlockGroupEntity g ? " cells " + g.grid().liveCount() : "";
						say(String.format(Locale.ROOT, "%d %s %.2f %.2f %.2f rot %.1f %.1f%s", e.m_19879_(), e.m_6095_(), e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_(), cells));
					}
				}
				case "render" -> {
					for (Entity e : clientLevel.getAllEntities()) {
						EntityRenderer<BlockGroupEntity> renderer = renderers.get(e.m_6095_());
						if (renderer == null) continue;
						MultiBufferSource.Recorder recorder = new MultiBufferSource.Recorder();
						renderer.render((BlockGroupEntity) e, 1.0F, new PoseStack(), recorder);
						say("render " + e.m_19879_() + " " + e.m_6095_() + " quads " + recorder.quads());
					}
				}
				case "save" -> {
					saved.clear();
					for (Entity e : level.getAllEntities()) {
						CompoundTag tag = new CompoundTag();
						// Player entities are skipped, and the tags stay in memory instead of
						// going to disk as the game saves them.
						if (!(e instanceof Player) && e.m_20223_(tag)) saved.add(tag);
					}
					say("Saved " + saved.size() + " entities");
				}
				case "load" -> {
					// Loading removes the entities and spawns the saved tags back into the same
					// level, not from chunk data on disk as the game does.
					for (Entity e : level.getAllEntities()) if (!(e instanceof Player)) e.m_142687_(Entity.RemovalReason.UNLOADED_TO_CHUNK);
					for (CompoundTag tag : saved) EntityType.m_20642_(tag, level).ifPresent(level::m_7967_);
					tick(0);
					say("Loaded " + saved.size() + " entities");
				}
				default -> {
					if (!w[0].startsWith("/")) throw new IllegalArgumentException("unknown verb " + w[0]);
					CommandSourceStack source = new CommandSourceStack(level, dev.m_20182_(), dev, 4, (message, failure) -> say((failure ? "[error] " : "") + message.getString()));
					try {
						commands.execute(line.trim().substring(1), source);
					} catch (CommandSyntaxException e) {
						say("[error] " + e.getMessage());
					}
					tick(0);
				}
			}
		} catch (RuntimeException | CommandSyntaxException e) {
			say("[error] " + e);
		}
		return true;
	}

	private static double d(String s) { return Double.parseDouble(s); }
	private static float f(String s) { return Float.parseFloat(s); }
	private static int i(String s) { return Integer.parseInt(s); }

	/** The use key: the mod's hook first, the plain right click on the aimed entity only when it declines. */
	private void use() {
		pick();
		if (ZarithClient.startUseItem(mc)) {
			tick(0);
			return;
		}
		if (mc.f_91077_ instanceof EntityHitResult hit) {
			Entity target = level.m_6815_(hit.m_82443_().m_19879_());
			Vec3 location = hit.m_82450_().m_82546_(target.m_20182_());
			toServer.add(() -> {
				if (target.m_7111_(dev, location, InteractionHand.MAIN_HAND) == InteractionResult.PASS) target.m_6096_(dev, InteractionHand.MAIN_HAND);
			});
		}
		tick(0);
	}

	/** The attack key held for some ticks: the mod's hook first, the plain hit on the aimed entity only when it declines. */
	private void attack(int ticks) {
		KeyMapping key = mc.f_91066_.f_92096_;
		pick();
		if (!ZarithClient.startAttack(mc) && mc.f_91077_ instanceof EntityHitResult hit) {
			Entity target = level.m_6815_(hit.m_82443_().m_19879_());
			toServer.add(() -> {
				if (target.m_6097_()) target.m_7313_(dev);
			});
		}
		key.setDown(true);
		tick(ticks);
		key.setDown(false);
	}

	/** The plain pick of the frame: the nearest block or entity under the crosshair within reach; then the mod's. */
	private void pick() {
		double reach = mc.f_91072_.m_105286_();
		Vec3 eye = player.m_20299_(1.0F), to = eye.m_82549_(player.m_20252_(1.0F).m_82490_(reach));
		HitResult hit = clientLevel.clip(new ClipContext(eye, to, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
		double best = hit.m_6662_() == HitResult.Type.MISS ? reach * reach : eye.m_82557_(hit.m_82450_());
		for (Entity e : clientLevel.m_45933_(player, new AABB(eye, to).m_82400_(1.0))) {
			if (!e.m_6087_()) continue;
			Vec3 at = e.m_20191_().m_82371_(eye, to).orElse(null);
			if (at != null && eye.m_82557_(at) < best) {
				best = eye.m_82557_(at);
				hit = new EntityHitResult(e, at);
			}
		}
		mc.f_91077_ = hit;
		ZarithClient.pick(1.0F);
	}

	/** Game ticks: the server's, then the client's, then a frame. */
	public void tick(int n) {
		// A count of zero still runs one pass that delivers queued messages and mirrors entities
		// without advancing time, which the game loop never does.
		for (int t = 0; t < Math.max(n, 1); t++) {
			serverTick(n > 0);
			clientTick(n > 0);
			pick();
			printMessages();
		}
	}

	private void serverTick(boolean time) {
		for (Runnable r; (r = toServer.poll()) != null; ) r.run();
		if (!time) {
			mirror();
			return;
		}
		level.tickTime();
		level.tickEntities();
		if (connection.tickFlying()) say("[kick] Flying is not enabled on this server");
		LevelPhysics.tick(level);
		mirror();
	}

	private void clientTick(boolean time) {
		mirror();
		for (Runnable r; (r = toClient.poll()) != null; ) r.run();
		if (!time) return;
		clientLevel.tickTime();
		ZarithClient.tickStart(mc);
		boolean walking = walkTicks > 0 && walkTicks-- > 0;
		player.f_20902_ = walking ? walkForward : 0.0F;
		player.f_20900_ = walking ? -walkRight : 0.0F;
		clientLevel.tickEntities();
		ZarithClient.tickEnd(mc);
		toDev();
	}

	/** The local player's moves and inputs go to Dev on the server. */
	private void toDev() {
		dev.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.m_146909_());
		dev.m_20256_(player.m_20184_());
		dev.m_6853_(player.m_20096_());
		dev.m_20260_(player.m_6144_());
		dev.f_20902_ = player.f_20902_;
		dev.f_20900_ = player.f_20900_;
	}

	/** The client mirrors the server's entities: new ones are copied and seen, data and moves follow, removals too. */
	private void mirror() {
		// The game tracks entities by sending spawn, data and movement packets; here the client
		// copy is made and updated directly. Positions are not copied for block groups.
		for (Entity e : level.getAllEntities()) {
			Entity copy = clientLevel.m_6815_(e.m_19879_());
			if (mirrored.add(e.m_19879_())) {
				copy = e.m_6095_().m_20615_(clientLevel);
				copy.m_20234_(e.m_19879_());
				copy.m_20084_(e.m_20148_());
				copy.m_7678_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_());
				copy.m_20088_().m_135356_(e.m_20088_().m_252804_());
				clientLevel.m_7967_(copy);
				e.m_6457_(dev);
				continue;
			}
			if (copy == null || copy == player) {
				if (copy == player) ride(player, e.m_20202_());
				continue;
			}
			var dirty = e.m_20088_().m_135378_();
			if (dirty != null) copy.m_20088_().m_135356_(dirty);
			if (!(e instanceof BlockGroupEntity)) {
				copy.m_7678_(e.m_20185_(), e.m_20186_(), e.m_20189_(), e.m_146908_(), e.m_146909_());
				copy.m_20256_(e.m_20184_());
			}
			ride(copy, e.m_20202_());
		}
		for (Integer id : new ArrayList<>(mirrored)) {
			if (level.m_6815_(id) == null) {
				mirrored.remove(id);
				Entity copy = clientLevel.m_6815_(id);
				if (copy != null) copy.m_142687_(Entity.RemovalReason.DISCARDED);
			}
		}
	}

	private void ride(Entity copy, Entity serverVehicle) {
		Entity vehicle = serverVehicle == null ? null : clientLevel.m_6815_(serverVehicle.m_19879_());
		if (copy.m_20202_() == vehicle) return;
		copy.m_8127_();
		if (vehicle != null) copy.m_20329_(vehicle);
	}

	private void printMessages() {
		for (String m : dev.messages) say("[" + dev.m_6302_() + "] " + m);
		dev.messages.clear();
		for (String m : player.messages) say("[client] " + m);
		player.messages.clear();
		for (String e : level.effects) say("[server] " + e);
		level.effects.clear();
		for (String e : clientLevel.effects) say("[client] " + e);
		clientLevel.effects.clear();
	}

	/** Rain height for the client's rain, as the renderer would ask it. */
	public int rainHeight(int x, int z) {
		return SolidCover.rainHeight(clientLevel, x, z, clientLevel.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z));
	}

	public static void main(String[] args) throws Exception {
		Path gameDir = Paths.get(args.length > 0 ? args[0] : "run").toAbsolutePath();
		StandInGame game = new StandInGame(gameDir, System.out);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		System.out.print("> ");
		for (String line; (line = in.readLine()) != null && game.run(line); ) System.out.print("> ");
	}
}
