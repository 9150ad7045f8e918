// Stand-in for Minecraft's FireChargeItem.
package net.minecraft.world.item;

public class FireChargeItem extends Item {
	public FireChargeItem() { super(0); }
}
