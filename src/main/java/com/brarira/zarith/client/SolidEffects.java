package com.brarira.zarith.client;

import com.brarira.zarith.api.SolidCover;
import com.brarira.zarith.api.ZarithSolid;
import com.brarira.zarith.api.ZarithSolids;
import com.brarira.zarith.group.BlockGroupEntity;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.ParticleStatus;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Client side effects of {@link ZarithSolid}s: rain splashing on their tops, and flames, smoke
 * and fire sound on burning block groups.
 */
public final class SolidEffects {

    private SolidEffects() {}

    /** Rain over and flames on solid surfaces, ticked by the client tick pass. */
    static void tick(Minecraft mc) {
        ClientLevel level = mc.f_91073_;
        if (level == null || !ZarithSolids.any(level)) return;
        RandomSource random = level.f_46441_;
        for (ZarithSolid solid : ZarithSolids.in(level)) {
            if (solid instanceof BlockGroupEntity group && !group.m_213877_() && group.onFire()) {
                burn(level, group, random);
            }
        }
        rain(mc, level, random);
    }

    /** Faces a fire can lick from: the four sides and the top, never the block's own underside. */
    private static final Direction[] FIRE_SIDES = {
            Direction.WEST, Direction.EAST, Direction.NORTH, Direction.SOUTH, Direction.UP};

    /** Flames, smoke and fire sound out of a burning group's fire spots. */
    private static void burn(ClientLevel level, BlockGroupEntity group, RandomSource random) {
        double smoke = group.smokeAmount();
        long[] fires = group.fires().toLongArray();
        Direction[] frame = BlockGroupEntity.gridFrame(group.currentRotation());
        Direction e = frame[Direction.EAST.ordinal()];
        Direction u = frame[Direction.UP.ordinal()];
        Direction s = frame[Direction.SOUTH.ordinal()];

        // Each fire spot throws flames with a chance scaled by the smoke amount.
        double chance = 0.05 * smoke;
        Vector3d at = new Vector3d();
        double[] offsets = new double[3]; // grid frame coordinates of the spawn point
        for (long spot : fires) {
            // Each spot rolls once per tick; with smoke at 2 the chance is 0.1, and at 20 or more
            // every spot flames.
            if (random.m_188500_() >= chance) continue;
            // Floor spots flare low over their cell; the others flame from their sides.
            boolean floor = group.beside(spot, frame[Direction.DOWN.ordinal()]) >= 0;
            // A floor spot spawns three particles over its cell; any other spot spawns two on each
            // of its four sides and its top that has a neighbour in that direction.
            for (Direction side : floor ? new Direction[] {Direction.DOWN} : FIRE_SIDES) {
                if (!floor && group.beside(spot, frame[side.ordinal()]) < 0) continue;
                for (int i = 0; i < (floor ? 3 : 2); i++) {
                    // random across the cell; on a side, the face's own axis sits just inside
                    // that face
                    offsets[0] = random.m_188500_() - 0.5;
                    // Floor flames rise at most half a block above the cell centre instead of
                    // spreading the full cell height.
                    offsets[1] = floor ? random.m_188500_() * 0.5 : random.m_188500_() - 0.5;
                    offsets[2] = random.m_188500_() - 0.5;
                    if (!floor) {
                        int axis = side.m_122434_() == Direction.Axis.X ? 0
                                : side.m_122434_() == Direction.Axis.Y ? 1 : 2;
                        // This pins the face's axis to between 0.4 and 0.5 out from the centre, on
                        // the side's sign, so the flame sits just inside that face.
                        offsets[axis] = side.m_122421_().m_122540_()
                                * (0.5 - random.m_188500_() * 0.1);
                    }
                    // Offsets are in the group's grid frame, so each one is carried along the
                    // rotated east, up and south axes before the cell centre goes to world space.
                    group.localToWorld(
                            BlockPos.m_121983_(spot) + 0.5 + e.m_122429_() * offsets[0]
                                    + u.m_122429_() * offsets[1] + s.m_122429_() * offsets[2],
                            BlockPos.m_122008_(spot) + 0.5 + e.m_122430_() * offsets[0]
                                    + u.m_122430_() * offsets[1] + s.m_122430_() * offsets[2],
                            BlockPos.m_122015_(spot) + 0.5 + e.m_122431_() * offsets[0]
                                    + u.m_122431_() * offsets[1] + s.m_122431_() * offsets[2], at);
                    level.m_7106_(ParticleTypes.f_123755_, at.x, at.y, at.z, 0.0, 0.0, 0.0);
                }
            }
        }

        // Smoke needs at least two fire spots and comes with a chance of one sixth of the smoke
        // amount, so an amount of 6 or more puts out a puff every tick.
        if (fires.length >= 2 && random.m_188500_() < smoke / 6.0) {
            group.spotToWorld(fires[random.m_188503_(fires.length)], at);
            level.m_6485_(ParticleTypes.f_123777_, true, at.x, at.y + 0.3, at.z, 0.0, 0.07, 0.0);
        }
        // About one tick in sixteen plays the fire sound; the random spot index needs a non-empty
        // fire list here.
        if (random.m_188503_(16) == 0) {
            group.spotToWorld(fires[random.m_188503_(fires.length)], at);
            level.m_7785_(at.x, at.y, at.z, SoundEvents.f_11936_, SoundSource.BLOCKS,
                    1.0F + random.m_188501_(), random.m_188501_() * 0.7F + 0.3F, false);
        }
    }

    /** Rain splashes on solid tops near the camera. */
    private static void rain(Minecraft mc, ClientLevel level, RandomSource random) {
        float rain = level.m_46722_(1.0F);
        // Minimal particle settings turn rain splashes off entirely.
        if (rain <= 0.0F || mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.MINIMAL) return;

        // Thrown on the tops inside a box around the camera, at a rate square in the rain level
        // and halved on decreased particle settings.
        Camera camera = mc.f_91063_.m_109153_();
        Vec3 eye = camera.m_90583_();
        // The box reaches 10 blocks out on either horizontal side of the eye and 12 up and down.
        AABB near = new AABB(eye, eye).m_82377_(10, 12, 10);
        // Full rain on normal settings gives 0.2 per column per tick, half rain gives 0.05, and
        // decreased settings halve both.
        float chance = 0.2F * rain * rain
                * (mc.f_91066_.m_231929_().m_231551_() == ParticleStatus.DECREASED ? 0.5F : 1.0F);

        BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();
        for (ZarithSolid solid : ZarithSolids.near(level, near)) {
            // Clipping to the camera box keeps the column loops to a 21 by 21 area at most,
            // however big the solid is.
            AABB box = solid.solidBounds().m_82323_(near);
            for (int x = Mth.m_14107_(box.f_82288_); x <= Mth.m_14107_(box.f_82291_); x++) {
                for (int z = Mth.m_14107_(box.f_82290_); z <= Mth.m_14107_(box.f_82293_); z++) {
                    if (random.m_188501_() >= chance) continue;
                    double top = solid.coverTop(x, z);
                    // A solid's cover that sits below the highest cover in this column would be
                    // sheltered, so only the topmost surface splashes; 1.0E-6 absorbs rounding.
                    if (Double.isNaN(top) || top < SolidCover.top(level, x, z) - 1.0E-6) continue;
                    // A level block above the solid's top keeps the rain off it.
                    if (level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) > top) continue;
                    // Only where the biome at the top rains.
                    probe.m_122178_(x, Mth.m_14107_(top), z);
                    if (level.m_204166_(probe).m_203334_()
                            .m_264600_(probe) != Biome.Precipitation.RAIN) continue;
                    double px = x + random.m_188500_();
                    double pz = z + random.m_188500_();
                    // The splash height comes from the exact random point, not the column's cover
                    // top, so sloped tops get splashes on their surface.
                    double py = solid.topAt(px, pz);
                    if (!Double.isNaN(py)) {
                        level.m_7106_(ParticleTypes.f_123761_, px, py + 0.01, pz, 0.0, 0.0, 0.0);
                    }
                }
            }
        }
    }
}
