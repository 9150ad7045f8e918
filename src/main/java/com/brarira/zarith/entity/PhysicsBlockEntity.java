package com.brarira.zarith.entity;

import com.brarira.zarith.ZarithEntities;
import com.brarira.zarith.group.BlockGrid;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.CellKind;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * One moving block. A one-cell {@link com.brarira.zarith.group.BlockGroupEntity}
 * with two opt-in behaviours:
 *
 * <ul>
 *   <li>{@link #COLLISION} - the cell is solid;</li>
 *   <li>{@link #FLOATS} - the cell gets buoyancy, a current speed and sway
 *       in water.</li>
 * </ul>
 *
 * <p>With both flags off it is simply a block that moves.
 */
public class PhysicsBlockEntity extends BlockGroupEntity {

    /** Make the block solid. */
    public static final int COLLISION = 1;
    /** Make the block float in water. */
    public static final int FLOATS = 2;

    /**
     * Synced entity data, so the client sees the same flags as the server.
     */
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.m_135353_(PhysicsBlockEntity.class, EntityDataSerializers.f_135027_);

    /** Divisor turning a cell's density into its buoyancy. */
    private static final float FLOAT_DEPTH = 0.6f;
    /** Current speed applied to a floating block. */
    private static final float CURRENT_SPEED = 1.5f;
    /** Sway amount of a floating block. */
    private static final double WATER_SWAY = 0.4;

    @Override
    protected boolean bearsLoad() {
        // Always true, regardless of flags.
        return true;
    }

    public PhysicsBlockEntity(EntityType<? extends PhysicsBlockEntity> type, Level level) {
        super(type, level);
    }

    public static PhysicsBlockEntity create(ServerLevel level, BlockState state, Vec3 at, int flags) {
        return create(level, state, at, new Quaternionf(), flags);
    }

    public static PhysicsBlockEntity create(
            ServerLevel level, BlockState state, Vec3 at, Quaternionf turn, int flags) {
        BlockGrid grid = new BlockGrid();
        grid.add(0, 0, 0, state, CellKind.SOLID);
        // Shift from the block's centre to its rotated corner, the grid origin.
        Vector3f corner = new Quaternionf(turn).transform(new Vector3f(0.5f, 0.5f, 0.5f));
        return create(level, grid,
                new Vector3d(at.f_82479_ - corner.x, at.f_82480_ - corner.y, at.f_82481_ - corner.z), turn, flags);
    }

    public static PhysicsBlockEntity create(
            ServerLevel level,
            BlockGrid grid,
            Vector3d origin,
            Quaternionf turn,
            int flags
    ) {
        PhysicsBlockEntity entity = new PhysicsBlockEntity(ZarithEntities.physicsBlock(), level);
        // Flags are set before setup so the behaviour hooks see them from the first use.
        entity.setFlags(flags);
        // A new block starts with zero linear and angular velocity.
        entity.setup(grid, origin, new Quaternionf(turn), new Vector3f(), new Vector3f());
        return entity;
    }

    @Override
    protected BlockGroupEntity newPiece(ServerLevel level) {
        // Pieces are created with flags cleared to 0, so they start neither solid nor floating.
        return new PhysicsBlockEntity(ZarithEntities.physicsBlock(), level);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Default flags 0: neither solid nor floating.
        this.f_19804_.m_135372_(DATA_FLAGS, (byte) 0);
    }

    /** The {@link #COLLISION} / {@link #FLOATS} bitmask. */
    public int flags() {
        return this.f_19804_.m_135370_(DATA_FLAGS);
    }

    public void setFlags(int flags) {
        // Only the low byte is kept, which is enough for COLLISION and FLOATS.
        this.f_19804_.m_135381_(DATA_FLAGS, (byte) flags);
    }

    public boolean floats() {
        return (this.flags() & FLOATS) != 0;
    }

    /** The displayed block, or air when the cell is gone. */
    public BlockState getBlockState() {
        // Cell 0 is the only cell; air stands in once it is gone.
        return this.grid.exists(0) ? this.grid.state(0) : Blocks.f_50016_.m_49966_();
    }

    @Override
    protected boolean wantsSolid() {
        return (this.flags() & COLLISION) != 0;
    }

    /**
     * The cell's density divided by {@link #FLOAT_DEPTH} when the block
     * floats, {@code 0} otherwise.
     */
    @Override
    protected float buoyancy(int cell) {
        // Example: a density of 0.3 gives 0.3 / 0.6 = 0.5.
        return this.floats() ? cellDensity(cell) / FLOAT_DEPTH : 0f;
    }

    @Override
    protected float currentSpeed() {
        return this.floats() ? CURRENT_SPEED : 0f;
    }

    @Override
    protected double swayAmount() {
        return this.floats() ? WATER_SWAY : 0.0;
    }

    // --- Persistence ---------------------------------------------------------

    /** Load pre-structure entities through the {@code BlockState} tag. */
    @Override
    protected void m_7378_(CompoundTag tag) {
        // Read before the branch so both formats keep their flags; a missing tag reads as 0.
        this.setFlags(tag.m_128445_("Flags"));
        // Tags without "BlockState" are in the current grid format and go to the group loader.
        if (!tag.m_128441_("BlockState")) {
            super.m_7378_(tag);
            return;
        }
        BlockState state = NbtUtils.m_247651_(
                this.m_9236_().m_246945_(Registries.f_256747_),
                tag.m_128469_("BlockState"));
        BlockGrid one = new BlockGrid();
        one.add(0, 0, 0, state, CellKind.SOLID);

        Quaternionf turn = new Quaternionf();
        CompoundTag q = tag.m_128469_("Rotation");
        // Without a stored rotation, the identity turn is used; a stored one is normalized before
        // use.
        if (!q.m_128456_()) {
            turn.set(q.m_128457_("0"), q.m_128457_("1"), q.m_128457_("2"), q.m_128457_("3")).normalize();
        }
        // Rebuild the grid origin (rotated corner) from the old entity
        // position, raised half a block to the block's centre.
        Vector3f corner = turn.transform(new Vector3f(0.5f, 0.5f, 0.5f));
        CompoundTag v = tag.m_128469_("LinearVelocity");
        CompoundTag w = tag.m_128469_("AngularVelocity");
        // Missing velocity tags read as zero vectors.
        this.setup(one,
                new Vector3d(this.m_20185_() - corner.x, this.m_20186_() + 0.5 - corner.y, this.m_20189_() - corner.z),
                turn,
                new Vector3f(v.m_128457_("0"), v.m_128457_("1"), v.m_128457_("2")),
                new Vector3f(w.m_128457_("0"), w.m_128457_("1"), w.m_128457_("2")));
        // Turns the no-gravity flag off after loading this older format.
        this.m_146915_(false);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Saved as one byte, matching the synced data type.
        tag.m_128344_("Flags", (byte) this.flags());
    }
}
