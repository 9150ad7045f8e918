// Stand-in for Minecraft's Coordinates: three parsed coordinates, each absolute or ~relative to the source's position,
// or all ^local: left, up and forward from where the source's entity faces.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class Coordinates {
	private final double[] values;
	private final boolean[] relative;
	private final boolean local;

	private Coordinates(double[] values, boolean[] relative, boolean local) {
		this.values = values;
		this.relative = relative;
		this.local = local;
	}

	// centre: a whole absolute x or z gets +0.5; whole: absolute values must be integers.
	static Coordinates parse(StringReader reader, boolean centre, boolean whole) throws CommandSyntaxException {
		int start = reader.getCursor();
		double[] values = new double[3];
		boolean[] relative = new boolean[3];
		boolean local = false;
		for (int i = 0; i < 3; i++) {
			if (i > 0) {
				if (!reader.canRead() || reader.peek() != ' ') {
					reader.setCursor(start);
					throw CommandSyntaxException.at(reader, "Incomplete (expected 3 coordinates)");
				}
				reader.skip();
			}
			if (!reader.canRead() || reader.peek() == ' ') throw CommandSyntaxException.at(reader, "Expected a coordinate");
			char c = reader.peek();
			if (i > 0 && local != (c == '^')) throw CommandSyntaxException.at(reader, "Cannot mix world & local coordinates (everything must either use ^ or not)");
			local = c == '^';
			if (c == '~' || c == '^') {
				reader.skip();
				relative[i] = true;
				values[i] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
			} else {
				int at = reader.getCursor();
				values[i] = whole ? reader.readInt() : reader.readDouble();
				if (centre && i != 1 && reader.getString().substring(at, reader.getCursor()).indexOf('.') < 0) values[i] += 0.5;
			}
		}
		return new Coordinates(values, relative, local);
	}

	public Vec3 position(CommandSourceStack source) {
		Vec3 base = source.m_81371_();
		if (!local) {
			return new Vec3(relative[0] ? base.f_82479_ + values[0] : values[0], relative[1] ? base.f_82480_ + values[1] : values[1],
				relative[2] ? base.f_82481_ + values[2] : values[2]);
		}
		Entity entity = source.m_81373_();
		// Local offsets follow the entity's own facing, or 0 with no entity. Minecraft uses the
		// source's rotation, which differs under execute rotated.
		double yaw = Math.toRadians(entity != null ? entity.m_146908_() : 0.0F), pitch = Math.toRadians(entity != null ? entity.m_146909_() : 0.0F);
		Vec3 forward = new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
		Vec3 left = new Vec3(Math.cos(yaw), 0.0, Math.sin(yaw));
		Vec3 up = new Vec3(forward.f_82480_ * left.f_82481_ - forward.f_82481_ * left.f_82480_, forward.f_82481_ * left.f_82479_ - forward.f_82479_ * left.f_82481_,
			forward.f_82479_ * left.f_82480_ - forward.f_82480_ * left.f_82479_);
		return base.m_82549_(left.m_82490_(values[0])).m_82549_(up.m_82490_(values[1])).m_82549_(forward.m_82490_(values[2]));
	}
}
