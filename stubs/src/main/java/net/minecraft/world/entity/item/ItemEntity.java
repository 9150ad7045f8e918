// Stand-in for Minecraft's ItemEntity: a dropped item stack that falls and slides.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
	private ItemStack item = ItemStack.f_41583_;
	private int pickupDelay;
	private int age;

	public ItemEntity(EntityType<? extends ItemEntity> type, Level level) { super(type, level); }
	public ItemEntity(Level level, double x, double y, double z, ItemStack item, double dx, double dy, double dz) { this(EntityType.ITEM, level); m_6034_(x, y, z); m_20334_(dx, dy, dz); this.item = item; }
	public ItemStack m_32055_() { return item; }
	public void m_32060_() { pickupDelay = 10; }
	@Override protected void m_8097_() {}
	/**
	 * The stack is not read back, unlike vanilla, which restores it from the Item tag.
	 */
	@Override protected void m_7378_(CompoundTag tag) { pickupDelay = tag.m_128451_("PickupDelay"); age = tag.m_128451_("Age"); }
	/**
	 * Saves the stack as text; vanilla saves it as a compound.
	 */
	@Override protected void m_7380_(CompoundTag tag) { tag.m_128405_("PickupDelay", pickupDelay); tag.m_128405_("Age", age); tag.m_128359_("Item", item.toString()); }
	@Override public void m_8119_() {
		super.m_8119_();
		if (pickupDelay > 0) pickupDelay--;
		m_20256_(m_20184_().m_82520_(0.0, -0.04, 0.0));
		m_6478_(MoverType.SELF, m_20184_());
		float f = m_20096_() ? 0.6F * 0.98F : 0.98F;
		Vec3 v = m_20184_();
		m_20334_(v.f_82479_ * f, v.f_82480_ * 0.98, v.f_82481_ * f);
		if (!m_9236_().f_46443_ && ++age >= 6000) m_146870_();
	}
}
