// Stand-in for Minecraft's ServerGamePacketListenerImpl: only the flying check the server runs on a player's moves.
package net.minecraft.server.network;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

public class ServerGamePacketListenerImpl {
	public final ServerPlayer player;
	private int aboveGroundTicks;

	public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

	// Called after each move: counts the ticks spent off the ground, not riding, with no blocks around; true once past 80 (a kick for flying).
	public boolean tickFlying() {
		// Ignores the flight permission, levitation and elytra checks that vanilla also makes.
		aboveGroundTicks = !player.m_20096_() && !player.m_20159_() && noBlocksAround(player) ? aboveGroundTicks + 1 : 0;
		return aboveGroundTicks > 80;
	}

	private boolean noBlocksAround(Entity entity) {
		AABB box = entity.m_20191_().m_82400_(0.0625).m_82363_(0.0, -0.55, 0.0);
		for (int x = Mth.m_14107_(box.f_82288_); x <= Mth.m_14107_(box.f_82291_); x++)
			for (int y = Mth.m_14107_(box.f_82289_); y <= Mth.m_14107_(box.f_82292_); y++)
				for (int z = Mth.m_14107_(box.f_82290_); z <= Mth.m_14107_(box.f_82293_); z++)
					if (!entity.m_9236_().m_8055_(new BlockPos(x, y, z)).m_60795_()) return false;
		return true;
	}
}
