// Stand-in for Minecraft's Block: a block type with its states, global state ids, name and drops.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.Property;

public class Block extends BlockBehaviour implements ItemLike {
	private static final List<BlockState> BY_ID = new ArrayList<>();
	private static final Map<BlockState, Integer> IDS = new IdentityHashMap<>();
	private final StateDefinition<Block, BlockState> definition;
	private BlockState defaultState;

	public Block(Properties properties, Property<?>... stateProperties) {
		super(properties);
		definition = new StateDefinition<>(this, BlockState::new, stateProperties);
		defaultState = definition.m_61090_();
		synchronized (BY_ID) { for (BlockState s : definition.m_61056_()) { IDS.put(s, BY_ID.size()); BY_ID.add(s); } }
	}
	protected final void m_49959_(BlockState state) { defaultState = state; }
	public final BlockState m_49966_() { return defaultState; }
	public StateDefinition<Block, BlockState> m_49965_() { return definition; }
	public final BlockState m_152465_(BlockState other) {
		BlockState s = defaultState;
		for (Property<?> p : other.m_60734_().m_49965_().m_61092_()) if (s.m_61138_(p)) s = copy(other, s, p);
		return s;
	}
	private static <T extends Comparable<T>> BlockState copy(BlockState from, BlockState to, Property<T> p) { return to.m_61124_(p, from.m_61143_(p)); }
	public String m_7705_() { ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(this); return "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }
	public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); }
	@Override public Item m_5456_() { return BuiltInRegistries.ITEM.m_7745_(BuiltInRegistries.f_256975_.m_7981_(this)); }
	public static int m_49956_(BlockState state) { synchronized (BY_ID) { Integer id = IDS.get(state); return id == null ? 0 : id; } }
	public static BlockState m_49803_(int id) { BlockState air = Blocks.f_50016_.m_49966_(); synchronized (BY_ID) { return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : air; } }
	/**
	 * Drops one of the block's own item, or nothing when that item is air; vanilla rolls the
	 * block's loot table.
	 */
	public static List<ItemStack> m_49869_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity) {
		Item item = state.m_60734_().m_5456_();
		List<ItemStack> drops = new ArrayList<>();
		if (item != Items.AIR) drops.add(new ItemStack(item));
		return drops;
	}
	/**
	 * The entity and tool are ignored, so Silk Touch and Fortune change nothing here, unlike
	 * vanilla.
	 */
	public static List<ItemStack> m_49874_(BlockState state, ServerLevel level, BlockPos pos, BlockEntity blockEntity, Entity entity, ItemStack tool) { return m_49869_(state, level, pos, blockEntity); }
	@Override public String toString() { return String.valueOf(BuiltInRegistries.f_256975_.m_7981_(this)); }
}
