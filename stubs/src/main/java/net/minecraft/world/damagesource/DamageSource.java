// Stand-in for Minecraft's DamageSource: a damage type with its causing entities.
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;

public class DamageSource {
	private final Holder<DamageType> type;
	private final Entity direct;
	private final Entity causing;

	public DamageSource(Holder<DamageType> type, Entity direct, Entity causing) { this.type = type; this.direct = direct; this.causing = causing; }
	public DamageSource(Holder<DamageType> type, Entity entity) { this(type, entity, entity); }
	public DamageSource(Holder<DamageType> type) { this(type, null, null); }
	public Holder<DamageType> m_269150_() { return type; }
	public Entity m_7640_() { return direct; }
	public Entity m_7639_() { return causing; }
	@Override public String toString() { return "DamageSource (" + type.m_203334_().msgId() + ")"; }
}
