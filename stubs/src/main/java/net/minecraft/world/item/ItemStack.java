// Stand-in for Minecraft's ItemStack: a count of an item, with wear.
package net.minecraft.world.item;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class ItemStack {
	public static final ItemStack f_41583_ = new ItemStack(Items.AIR, 0);
	private final Item item;
	private int count;
	private int damage;

	public ItemStack(ItemLike item) { this(item, 1); }
	public ItemStack(ItemLike item, int count) { this.item = item.m_5456_(); this.count = count; }
	public boolean m_41619_() { return item == Items.AIR || count <= 0; }
	public Item m_41720_() { return m_41619_() ? Items.AIR : item; }
	public int m_41613_() { return m_41619_() ? 0 : count; }
	public void m_41764_(int count) { this.count = count; }
	public void m_41774_(int n) { count -= n; }
	public int m_41773_() { return damage; }
	public float m_41691_(BlockState state) { return m_41720_().m_8102_(this, state); }
	public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) {
		if (m_41619_() || item.m_41462_() <= 0 || entity.m_9236_().f_46443_ || entity instanceof Player p && p.m_150110_().f_35937_) return;
		// Adds the full amount; vanilla first lets Unbreaking cancel some points and skips items
		// marked unbreakable.
		damage += amount;
		if (damage >= item.m_41462_()) { onBroken.accept(entity); m_41774_(1); damage = 0; }
	}
	public void m_41686_(Level level, BlockState state, BlockPos pos, Player player) { m_41720_().m_6813_(this, level, state, pos, player); }
	@Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
