package com.brarira.zarith.physics;

import com.brarira.zarith.group.BlockGroupEntity;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Keeps arrows stuck in block-group bodies attached to them. Each pin stores the arrow's
 * position and stick direction in the body's local frame; {@link #place} moves every pinned
 * arrow to wherever its body currently is.
 *
 * <p>{@link #release} unpins an arrow and, given a motion, hands it back to the
 * {@link StuckArrow} on the next {@link #place}. State is kept for one level at a time and
 * cleared when the level changes.
 */
public final class ArrowPins {

    /**
     * Pose of one pinned arrow in its body's frame; block is the body entity's id, looked up fresh
     * on every place.
     */
    private static final class Pin {
        final int block;
        final Vector3f local;
        final Vector3f dir;
        /** True once the pinned arrow has been found and placed at least once. */
        boolean seen;

        Pin(int block, Vector3f local, Vector3f dir) {
            this.block = block;
            this.local = local;
            this.dir = dir;
        }
    }

    /**
     * Keyed by arrow entity id; a second pin for the same arrow replaces the first.
     */
    private static final Int2ObjectOpenHashMap<Pin> PINS = new Int2ObjectOpenHashMap<>();
    /** Unpinned arrows waiting to be released with their motion on the next {@link #place}. */
    private static final Int2ObjectOpenHashMap<Vec3> RELEASES = new Int2ObjectOpenHashMap<>();
    private static Level pinnedLevel;

    private ArrowPins() {
    }

    /** Register / update an arrow pin. {@code local} is the body-local position, {@code dir} the body-local stick direction. */
    public static void pin(int arrow, int block, Vector3f local, Vector3f dir) {
        PINS.put(arrow, new Pin(block, local, dir));
        // Re-pinning cancels a release that is still pending, so the arrow is not freed on the
        // next place.
        RELEASES.remove(arrow);
    }

    /** Unpin an arrow. With a {@code motion} it is released as a free {@link StuckArrow}. */
    public static void release(int arrow, Vec3 motion) {
        // Without a motion the arrow is only unpinned and nothing is handed back.
        PINS.remove(arrow);
        if (motion != null) {
            RELEASES.put(arrow, motion);
        }
    }

    /**
     * Re-seat every pinned arrow on its body's interpolated pose: local position to world, and
     * the stick direction to the entity's yaw/pitch.
     */
    public static void place(Level level, float partialTick) {
        // Pins belong to one level; switching levels drops them all.
        if (level != pinnedLevel) {
            pinnedLevel = level;
            PINS.clear();
            RELEASES.clear();
        }
        // Runs after the level check, so a null level still clears all state; a later real level
        // then starts empty.
        if (level == null) return;

        // Hand released arrows back first, before the remaining pins are placed.
        if (!RELEASES.isEmpty()) {
            for (var e : RELEASES.int2ObjectEntrySet()) {
                if (level.m_6815_(e.getIntKey()) instanceof StuckArrow stuck) {
                    stuck.zarith$release(e.getValue());
                }
            }
            // Cleared after the loop, so an arrow that was not found or is not a StuckArrow loses
            // its release.
            RELEASES.clear();
        }
        if (PINS.isEmpty()) return;

        Vector3d com = new Vector3d();
        Quaternionf rot = new Quaternionf();
        for (var it = PINS.int2ObjectEntrySet().iterator(); it.hasNext(); ) {
            var e = it.next();
            Pin pin = e.getValue();
            // Looking up the body first matters: a missing body removes the pin even while the
            // arrow has never been seen.
            Entity arrow = level.m_6815_(e.getIntKey());
            // Drop the pin when its body is gone, or when an arrow that was already seen has disappeared.
            if (!(level.m_6815_(pin.block) instanceof BlockGroupEntity body) || body.m_213877_()
                    || arrow == null && pin.seen) {
                it.remove();
                continue;
            }
            if (arrow == null) {
                // Arrow not present yet: keep the pin and wait for it.
                continue;
            }
            if (arrow instanceof StuckArrow stuck) {
                // The StuckArrow is told it is pinned only on the first successful placement, but
                // its holder is set every frame.
                if (!pin.seen) stuck.zarith$pin();
                stuck.zarith$setHolder(body);
            }
            pin.seen = true;
            body.renderPose(partialTick, com, rot);
            // com and rot are reused for every pin; renderPose overwrites them before each use.
            place(arrow, com, rot, pin.local, pin.dir);
        }
    }

    /** Place one pinned arrow from a body pose. */
    public static void place(Entity arrow, Vector3d center, Quaternionf rotation, Vector3f local, Vector3f dir) {
        // Copies are transformed so the pin's stored local and dir vectors stay unchanged.
        Vector3f off = rotation.transform(new Vector3f(local));      // local → world offset
        Vector3f d = rotation.transform(new Vector3f(dir));          // stick direction → world
        // The horizontal length becomes the second atan2 argument, so pitch is measured against
        // the ground plane; a straight-down direction gives horiz 0 and pitch of about -90.
        float horiz = Mth.m_14116_(d.x * d.x + d.z * d.z);
        arrow.m_6034_(center.x + off.x, center.y + off.y, center.z + off.z);
        // radians → degrees
        arrow.m_146922_((float) (Mth.m_14136_(d.x, d.z) * 57.2957763671875));
        arrow.m_146926_((float) (Mth.m_14136_(d.y, horiz) * 57.2957763671875));
        // Called after setting position and rotation, so the previous-tick values equal the new
        // ones.
        arrow.m_146867_();
    }

    /** Unit direction the arrow points along, from its yaw and pitch. */
    public static Vector3f heading(Entity arrow) {
        // degrees → radians
        float yaw = arrow.m_146908_() * 0.017453292F;
        float pitch = arrow.m_146909_() * 0.017453292F;
        float cp = Mth.m_14089_(pitch);
        // Inverse of the angles written in place: yaw 0 and pitch 0 give (0, 0, 1).
        return new Vector3f(Mth.m_14031_(yaw) * cp, Mth.m_14031_(pitch), Mth.m_14089_(yaw) * cp);
    }
}
