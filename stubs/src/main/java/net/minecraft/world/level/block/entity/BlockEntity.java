// Stand-in for Minecraft's BlockEntity: only a type here (blocks with one are not moved).
package net.minecraft.world.level.block.entity;

public abstract class BlockEntity {
}
