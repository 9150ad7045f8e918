/*
 * Turns blocky body shapes into Jolt rigid bodies, with mass and inertia computed from their
 * boxes, and links them by joints and wheeled vehicles, while keeping static terrain colliders
 * built around them. Each step first streams terrain tiles for every body's padded bounds, then
 * advances Jolt, then lets the vehicles sample the result. Bodies joined with collision switched
 * off get a slot in a group filter table, and each pair in it is counted per joint. Removing or
 * reshaping a body, or rebuilding a changed tile, wakes the bodies near the affected box. After
 * destroy, stepping does nothing and creating returns null.
 */
package com.brarira.zarith.core.physics;

import com.brarira.zarith.core.jolt.ZarithJolt;
import com.github.stephengold.joltjni.Body;
import com.github.stephengold.joltjni.BodyCreationSettings;
import com.github.stephengold.joltjni.BodyInterface;
import com.github.stephengold.joltjni.BoxShapeSettings;
import com.github.stephengold.joltjni.CollisionGroup;
import com.github.stephengold.joltjni.DistanceConstraintSettings;
import com.github.stephengold.joltjni.FixedConstraintSettings;
import com.github.stephengold.joltjni.GroupFilterTable;
import com.github.stephengold.joltjni.GroupFilterTableRef;
import com.github.stephengold.joltjni.HingeConstraint;
import com.github.stephengold.joltjni.HingeConstraintSettings;
import com.github.stephengold.joltjni.MapObj2Bp;
import com.github.stephengold.joltjni.MassProperties;
import com.github.stephengold.joltjni.Mat44;
import com.github.stephengold.joltjni.ObjVsBpFilter;
import com.github.stephengold.joltjni.ObjVsObjFilter;
import com.github.stephengold.joltjni.OffsetCenterOfMassShapeSettings;
import com.github.stephengold.joltjni.PhysicsSystem;
import com.github.stephengold.joltjni.PointConstraintSettings;
import com.github.stephengold.joltjni.Quat;
import com.github.stephengold.joltjni.RVec3;
import com.github.stephengold.joltjni.RotatedTranslatedShapeSettings;
import com.github.stephengold.joltjni.ShapeRefC;
import com.github.stephengold.joltjni.ShapeResult;
import com.github.stephengold.joltjni.ShapeSettings;
import com.github.stephengold.joltjni.ShapeSettingsRef;
import com.github.stephengold.joltjni.SpringSettings;
import com.github.stephengold.joltjni.StaticCompoundShapeSettings;
import com.github.stephengold.joltjni.TwoBodyConstraint;
import com.github.stephengold.joltjni.TwoBodyConstraintSettings;
import com.github.stephengold.joltjni.Vec3;
import com.github.stephengold.joltjni.enumerate.EActivation;
import com.github.stephengold.joltjni.enumerate.EAllowedDofs;
import com.github.stephengold.joltjni.enumerate.EBodyType;
import com.github.stephengold.joltjni.enumerate.EConstraintSpace;
import com.github.stephengold.joltjni.enumerate.EMotionQuality;
import com.github.stephengold.joltjni.enumerate.EMotionType;
import com.github.stephengold.joltjni.enumerate.EMotorState;
import com.github.stephengold.joltjni.enumerate.EOverrideMassProperties;
import com.github.stephengold.joltjni.readonly.ConstAaBox;
import com.github.stephengold.joltjni.template.Ref;

import it.unimi.dsi.fastutil.floats.FloatArrayList;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * One level's physics: a Jolt physics system stepped once per server tick, with static colliders for the world
 * blocks streamed from a {@link TerrainSource} in 8³ tiles around the bodies. Tiles are checked for changed
 * blocks every few ticks and dropped when no body has been near them for a while. Server thread only.
 */
public final class PhysicsSpace {

    /**
     * Object layers: the two moving layers share broad-phase layer 0 and the two terrain layers
     * share layer 1; MOVING_SOFT is the layer that passes through SOFT_TERRAIN.
     */
    static final int MOVING = 0, MOVING_SOFT = 1, TERRAIN = 2, SOFT_TERRAIN = 3;
    private static final float DT = 1 / 20F;
    /**
     * Collision sub-steps per update, passed to Jolt together with the one-tick DT.
     */
    private static final int COLLISION_STEPS = 3;
    /**
     * CHECK_TICKS is how often a kept tile's blocks are compared with the world; KEEP_TICKS is how
     * long a tile with no body nearby survives before the sweep in streamTerrain frees it (60
     * ticks, 3 s at 20 steps a second).
     */
    private static final int CHECK_TICKS = 10, KEEP_TICKS = 60;

    /** Static colliders for 8x8x8 blocks; cell i is x = i & 7, z = (i >> 3) & 7, y = i >> 6. */
    private static final class Tile {
        /**
         * Tile coordinates in units of 8 blocks, so block x = tx << 3 is the tile's corner.
         */
        final int tx, ty, tz;
        /**
         * The terrain's state token per cell as last read, compared by identity in changed; cells
         * outside the build height keep whatever they held, null in a new tile.
         */
        final Object[] tokens = new Object[512];
        /**
         * Ids of this tile's static Jolt bodies, one per soft/friction group that produced boxes.
         */
        final IntArrayList ids = new IntArrayList(2);
        /**
         * used is the last tick a body's padded bounds covered the tile; checked is the last tick
         * its blocks were read or compared.
         */
        int used, checked;

        Tile(int tx, int ty, int tz) {
            this.tx = tx;
            this.ty = ty;
            this.tz = tz;
        }
    }

    /** The terrain boxes of one tile sharing a layer and a friction. */
    private static final class Group {
        final boolean soft;
        final float friction;
        /**
         * Cells of this group that are solid unit cubes, turned into larger boxes by merge before
         * the shape is built.
         */
        final boolean[] full = new boolean[512];
        /**
         * Boxes as {centre x, y, z, half x, y, z} in tile-local block units.
         */
        final List<float[]> boxes = new ArrayList<>();

        Group(boolean soft, float friction) {
            this.soft = soft;
            this.friction = friction;
        }
    }

    /** A collision shape with its mass, centre of mass and inertia about it (row-major 3x3). */
    private record Built(ShapeRefC shape, float mass, Vector3f com, double[] inertia) {
    }

    private final String name;
    private final TerrainSource terrain;
    private final MapObj2Bp layers;
    private final ObjVsBpFilter layerVsBroadPhase;
    private final ObjVsObjFilter layerPairs;
    private final PhysicsSystem system;
    private final BodyInterface bodyInterface;
    private final Set<PhysicsBody> bodies = new LinkedHashSet<>();
    private final Set<PhysicsJoint> joints = new LinkedHashSet<>();
    private final Set<PhysicsVehicle> vehicles = new LinkedHashSet<>();
    private final Long2ObjectOpenHashMap<Tile> tiles = new Long2ObjectOpenHashMap<>();
    /**
     * Shared buffer that the sink appends six floats per box to; fill clears it before each cell,
     * so it holds one block's boxes at a time.
     */
    private final FloatArrayList scratch = new FloatArrayList();
    private final TerrainSource.BoxSink sink = (x0, y0, z0, x1, y1, z1) -> {
        scratch.add((float) x0);
        scratch.add((float) y0);
        scratch.add((float) z0);
        scratch.add((float) x1);
        scratch.add((float) y1);
        scratch.add((float) z1);
    };
    private final float[] gravity = {0, -9.81F, 0};
    /** Bodies joined without colliding each hold a slot; pairs of slots are switched off in the table. */
    private GroupFilterTableRef apart;
    /**
     * apartSize is the table's capacity in slots; nextSlot is the next slot never handed out.
     */
    private int apartSize, nextSlot;
    /**
     * Slots of removed bodies, reused before nextSlot grows.
     */
    private final IntArrayList freeSlots = new IntArrayList();
    /**
     * For each pair key from pair, how many live joints want that pair kept apart.
     */
    private final Long2IntOpenHashMap apartPairs = new Long2IntOpenHashMap();
    private boolean paused, destroyed;
    private float lastStepMillis;
    /**
     * tick counts the steps taken and drives the tile checks and the sweep; terrainColliders
     * counts the live static terrain bodies.
     */
    private int tick, terrainColliders;

    /** Needs {@link ZarithJolt#load()} to have succeeded. */
    public PhysicsSpace(String name, TerrainSource terrain) {
        this.name = name;
        this.terrain = terrain;
        layers = new MapObj2Bp(4, 2).add(MOVING, 0).add(MOVING_SOFT, 0).add(TERRAIN, 1).add(SOFT_TERRAIN, 1);
        // Terrain objects are never tested against the terrain broad-phase layer, so static tiles
        // skip each other in the broad phase.
        layerVsBroadPhase = new ObjVsBpFilter(4, 2).disablePair(TERRAIN, 1).disablePair(SOFT_TERRAIN, 1);
        // Terrain never collides with terrain, and a MOVING_SOFT body passes through SOFT_TERRAIN
        // while still hitting TERRAIN and other bodies.
        layerPairs = new ObjVsObjFilter(4).disablePair(TERRAIN, TERRAIN).disablePair(TERRAIN, SOFT_TERRAIN)
                .disablePair(SOFT_TERRAIN, SOFT_TERRAIN).disablePair(MOVING_SOFT, SOFT_TERRAIN);
        system = new PhysicsSystem();
        // Sizes Jolt's capacities for bodies, body pairs and contact constraints; the second
        // argument, 0, lets Jolt choose the number of body mutexes.
        system.init(65536, 0, 65536, 20480, layers, layerVsBroadPhase, layerPairs);
        system.setGravity(gravity[0], gravity[1], gravity[2]);
        bodyInterface = system.getBodyInterface();
    }

    BodyInterface bodyInterface() {
        return bodyInterface;
    }

    /** Advances one server tick, 1/20 s, unless paused. */
    public void step() {
        if (paused || destroyed) return;
        long start = System.nanoTime();
        tick++;
        // Terrain is streamed before the update, so colliders around each body's current bounds
        // exist for this tick's collisions.
        streamTerrain();
        system.update(DT, COLLISION_STEPS, ZarithJolt.sharedTempAllocator(), ZarithJolt.sharedJobSystem());
        // Vehicles sample after the update, so they read this tick's results.
        for (PhysicsVehicle vehicle : vehicles) vehicle.sample();
        // The measured time covers terrain streaming as well as the Jolt update.
        lastStepMillis = (System.nanoTime() - start) / 1.0e6F;
    }

    public float lastStepMillis() {
        return lastStepMillis;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /** A copy of the gravity, m/s². */
    public float[] gravity() {
        // The clone keeps callers from changing the stored values without Jolt being told.
        return gravity.clone();
    }

    /** Sets this space's gravity and wakes its bodies. */
    public void setGravity(float x, float y, float z) {
        gravity[0] = x;
        gravity[1] = y;
        gravity[2] = z;
        // The stored copy is updated even after destroy, so gravity() still reports the last value
        // set; only Jolt and the bodies are skipped.
        if (destroyed) return;
        system.setGravity(x, y, z);
        for (PhysicsBody body : bodies) body.activate();
    }

    /** The bodies, without the terrain colliders. */
    public Collection<PhysicsBody> bodies() {
        return Collections.unmodifiableCollection(bodies);
    }

    public int bodyCount() {
        return bodies.size();
    }

    public int activeBodyCount() {
        return destroyed ? 0 : system.getNumActiveBodies(EBodyType.RigidBody);
    }

    public int jointCount() {
        return joints.size();
    }

    public int vehicleCount() {
        return vehicles.size();
    }

    public int terrainColliderCount() {
        return terrainColliders;
    }

    /** A dynamic body of the shape, placed by its grid origin; null when the shape has no mass or collider. */
    public PhysicsBody createBody(BodyShape shape, BodySettings settings) {
        if (destroyed) return null;
        // The body's own density is the default for boxes that give none.
        Built built = build(shape, settings.density);
        if (built == null) return null;
        // Normalised so that Jolt receives a unit quaternion even if the settings' rotation has
        // drifted.
        Quaternionf r = new Quaternionf(settings.rotation).normalize();
        // The try closes both Jolt wrappers, and the finally closes the shape reference, whether
        // the body is made or refused.
        try (BodyCreationSettings create = new BodyCreationSettings(); MassProperties mass = massProperties(built)) {
            // Mass and inertia come from build rather than from Jolt's shape, so boxes that do not
            // collide and per-box densities still count; LinearCast motion sweeps fast bodies so
            // they do not pass through thin colliders.
            create.setShape(built.shape)
                    .setPosition(settings.x, settings.y, settings.z)
                    .setRotation(new Quat(r.x, r.y, r.z, r.w))
                    .setMotionType(EMotionType.Dynamic)
                    .setObjectLayer(settings.passesSoftTerrain ? MOVING_SOFT : MOVING)
                    .setFriction(settings.friction)
                    .setRestitution(settings.restitution)
                    .setLinearVelocity(new Vec3(settings.linear.x, settings.linear.y, settings.linear.z))
                    .setAngularVelocity(new Vec3(settings.angular.x, settings.angular.y, settings.angular.z))
                    .setMotionQuality(EMotionQuality.LinearCast)
                    .setEnhancedInternalEdgeRemoval(true)
                    .setOverrideMassProperties(EOverrideMassProperties.MassAndInertiaProvided)
                    .setMassPropertiesOverride(mass);
            Body body = bodyInterface.createBody(create);
            bodyInterface.addBody(body.getId(), settings.awake ? EActivation.Activate : EActivation.DontActivate);
            PhysicsBody made = new PhysicsBody(this, body, built.mass, built.com, settings.density);
            bodies.add(made);
            return made;
        } catch (RuntimeException e) {
            ZarithJolt.LOGGER.warn("Zarith: {} refused a body: {}", name, e.toString());
            return null;
        } finally {
            built.shape.close();
        }
    }

    /**
     * Gives a body a new shape, keeping its grid origin where it is in the world. False leaves the body as it
     * was, asleep.
     */
    public boolean reshape(PhysicsBody body, BodyShape shape) {
        // A body that is destroyed or belongs to another space is refused without being touched.
        if (destroyed || body.isDestroyed() || body.space() != this) return false;
        Built built = build(shape, body.density);
        if (built == null) {
            // When the new shape has no mass or collider, the body keeps its old shape and is put
            // to sleep.
            body.deactivate();
            return false;
        }
        try (MassProperties mass = massProperties(built)) {
            // The old centre of mass and world bounds are read before setShape, since both change
            // with it; the bounds let wake reach bodies that leant on the old shape.
            Vector3f old = body.localCenterOfMass();
            ConstAaBox bounds = body.body.getWorldSpaceBounds();
            Vec3 lo = bounds.getMin(), hi = bounds.getMax();
            // false tells Jolt not to recompute mass properties, because the next lines set them
            // from build's values.
            bodyInterface.setShape(body.id, built.shape, false, EActivation.DontActivate);
            wake(lo, hi, 0.1F);
            body.body.getMotionProperties().setMassProperties(EAllowedDofs.All, mass);
            body.setMass(built.mass, built.com);
            // The shift is how far the centre of mass moved in the body's frame; from (0, 0.5, 0)
            // to (1, 0.5, 0) it is (1, 0, 0). Jolt constraints keep body points relative to the
            // centre of mass, so they are told the shift to keep their anchors on the hull.
            Vec3 shift = new Vec3(built.com.x - old.x, built.com.y - old.y, built.com.z - old.z);
            for (PhysicsJoint joint : body.joints) joint.constraint.notifyShapeChanged(body.id, shift);
            for (PhysicsVehicle vehicle : body.vehicles) vehicle.constraint.notifyShapeChanged(body.id, shift);
            return true;
        } finally {
            built.shape.close();
        }
    }

    public void destroyBody(PhysicsBody body) {
        body.destroy();
    }

    void removeBody(PhysicsBody body) {
        // Bounds are read before the body leaves Jolt, so the neighbours that rested on it can be
        // woken afterwards.
        ConstAaBox bounds = body.body.getWorldSpaceBounds();
        Vec3 lo = bounds.getMin(), hi = bounds.getMax();
        bodyInterface.removeBody(body.id);
        bodyInterface.destroyBody(body.id);
        bodies.remove(body);
        // The slot goes back to the pool for the next body that needs one.
        if (body.slot >= 0) freeSlots.add(body.slot);
        wake(lo, hi, 0.1F);
    }

    /**
     * Joins two bodies, or a body and the world when b is null; null on failure. A rope or spring without a
     * maximum length takes the anchors' distance, which the joint's settings then hold.
     */
    public PhysicsJoint createJoint(PhysicsBody a, PhysicsBody b, JointSettings s) {
        // Refuses a missing or destroyed body, a body of another space, a body joined to itself,
        // and settings without a kind.
        if (destroyed || a == null || a.isDestroyed() || a.space() != this || a == b || s == null || s.kind == null
                || b != null && (b.isDestroyed() || b.space() != this)) return null;
        // Working on a copy leaves the caller's settings untouched while maxLength may be filled
        // in below; the copy is what the joint keeps.
        JointSettings used = s.copy();
        Vector3d wa = a.toWorld(used.anchorA, new Vector3d());
        // With no second body, anchorB is taken as a world point.
        Vector3d wb = b == null ? new Vector3d(used.anchorB) : b.toWorld(used.anchorB, new Vector3d());
        // Every kind is built in world space from the two anchors at their current positions.
        RVec3 pa = new RVec3(wa.x, wa.y, wa.z), pb = new RVec3(wb.x, wb.y, wb.z);
        TwoBodyConstraintSettings settings;
        switch (used.kind) {
            case BALL -> {
                PointConstraintSettings point = new PointConstraintSettings();
                point.setSpace(EConstraintSpace.WorldSpace);
                point.setPoint1(pa);
                point.setPoint2(pb);
                settings = point;
            }
            case WELD -> {
                FixedConstraintSettings fixed = new FixedConstraintSettings();
                fixed.setSpace(EConstraintSpace.WorldSpace);
                // Without auto-detect, the weld holds the two given anchors rather than a point
                // Jolt picks.
                fixed.setAutoDetectPoint(false);
                fixed.setPoint1(pa);
                fixed.setPoint2(pb);
                settings = fixed;
            }
            case HINGE -> {
                Vec3 axis1 = worldAxis(a, used.axisA), axis2 = worldAxis(b, used.axisB);
                // normal2 is normal1 turned by the shortest rotation from axis1 to axis2, so it
                // stays perpendicular to axis2 and the two hinge frames match at creation; for
                // equal axes it is normal1 itself.
                Vec3 normal1 = axis1.getNormalizedPerpendicular(), normal2 = new Vec3(normal1);
                normal2.rotateInPlace(Quat.sFromTo(axis1, axis2));
                HingeConstraintSettings hinge = new HingeConstraintSettings();
                hinge.setSpace(EConstraintSpace.WorldSpace);
                hinge.setPoint1(pa);
                hinge.setPoint2(pb);
                hinge.setHingeAxis1(axis1);
                hinge.setHingeAxis2(axis2);
                hinge.setNormalAxis1(normal1);
                hinge.setNormalAxis2(normal2);
                // Only a positive motorTorque sets the limit; the motor itself is switched on
                // after the constraint exists.
                if (used.motorTorque > 0) hinge.getMotorSettings().setTorqueLimit(used.motorTorque);
                settings = hinge;
            }
            default -> {
                // A rope or spring without a positive maxLength takes the current anchor distance,
                // so anchors 3 apart give a maxLength of 3.
                if (used.maxLength <= 0) used.maxLength = (float) wa.distance(wb);
                // min never exceeds max, so a minLength of 5 with a maxLength of 3 gives 3.
                float min = Math.min(used.minLength, used.maxLength);
                DistanceConstraintSettings distance = new DistanceConstraintSettings();
                distance.setSpace(EConstraintSpace.WorldSpace);
                distance.setPoint1(pa);
                distance.setPoint2(pb);
                distance.setMaxDistance(used.maxLength);
                // A spring with no positive minimum gets min equal to max, so with max 3 it holds
                // a rest length of 3 against both push and pull; a rope with min 0 only resists
                // stretching past max.
                distance.setMinDistance(used.kind == JointSettings.Kind.SPRING && min <= 0 ? used.maxLength : min);
                // Springy limits are set only for a spring with a positive frequency; otherwise
                // the limits are rigid.
                if (used.kind == JointSettings.Kind.SPRING && used.frequency > 0) {
                    SpringSettings spring = distance.getLimitsSpringSettings();
                    spring.setFrequency(used.frequency);
                    spring.setDamping(used.damping);
                }
                settings = distance;
            }
        }
        // The reference keeps the settings object alive while create uses it, and the finally
        // releases it on every path.
        Ref settingsRef = settings.toRef();
        try {
            // When b is null, the other side is Jolt's fixed-to-world body.
            TwoBodyConstraint constraint = settings.create(a.body, b == null ? Body.sFixedToWorld() : b.body);
            if (constraint instanceof HingeConstraint hinge && used.motorTorque > 0) {
                hinge.setMotorState(EMotorState.Velocity);
                hinge.setTargetAngularVelocity(used.motorSpeed);
            }
            // Only a joint between two bodies with collide off asks for the pair to be kept apart;
            // a joint to the world never does.
            PhysicsJoint joint = new PhysicsJoint(this, a, b, constraint, used, !used.collide && b != null);
            system.addConstraint(constraint);
            joints.add(joint);
            a.joints.add(joint);
            if (b != null) b.joints.add(joint);
            if (joint.apart) apart(a, b, 1);
            // Both bodies are woken so the new constraint acts at once.
            a.activate();
            if (b != null) b.activate();
            return joint;
        } catch (RuntimeException e) {
            ZarithJolt.LOGGER.warn("Zarith: {} refused a joint: {}", name, e.toString());
            return null;
        } finally {
            settingsRef.close();
        }
    }

    /** A grid-frame axis of the body in world space (the axis itself for the world); +Y when unset. */
    private static Vec3 worldAxis(PhysicsBody body, Vector3f axis) {
        // Copied so that the caller's axis is not rotated in place.
        Vector3f v = new Vector3f(axis);
        if (v.lengthSquared() < 1.0e-8F) v.set(0, 1, 0);
        if (body != null) {
            Quaternionf rotation = new Quaternionf();
            // readPose fills both position and rotation; only the rotation is used, to carry the
            // grid-frame axis into world space.
            body.readPose(new Vector3d(), rotation);
            rotation.transform(v);
        }
        v.normalize();
        return new Vec3(v.x, v.y, v.z);
    }

    /**
     * Undoes createJoint's bookkeeping in the same places, including the apart count for pairs
     * kept from colliding.
     */
    void removeJoint(PhysicsJoint joint) {
        system.removeConstraint(joint.constraint);
        joints.remove(joint);
        joint.a.joints.remove(joint);
        if (joint.b != null) joint.b.joints.remove(joint);
        if (joint.apart) apart(joint.a, joint.b, -1);
    }

    /** Counts a pair of bodies in or out of the no-collision table, switching the pair when the count crosses 0. */
    private void apart(PhysicsBody a, PhysicsBody b, int change) {
        // Only adding needs slots; removal uses the slots given when the pair was added.
        if (change > 0) {
            slot(a);
            slot(b);
        }
        long key = pair(a.slot, b.slot);
        // addTo returns the count before the change, so adding change gives the new count: the
        // first joint of a pair goes from 0 to 1 and disables collision, a second goes to 2 and
        // changes nothing, and collision returns only when the last one is removed and the count
        // reaches 0.
        int count = apartPairs.addTo(key, change) + change;
        if (change > 0 && count == 1) {
            apart.disableCollision(a.slot, b.slot);
        } else if (count <= 0) {
            apartPairs.remove(key);
            apart.enableCollision(a.slot, b.slot);
        }
    }

    private static long pair(int i, int j) {
        // The smaller slot goes in the high half, so (3, 5) and (5, 3) give the same key, and slot
        // can split the key back into its two slots.
        return (long) Math.min(i, j) << 32 | Math.max(i, j);
    }

    private void slot(PhysicsBody body) {
        if (body.slot >= 0) return;
        // A freed slot is reused first, keeping the table from growing while bodies come and go.
        body.slot = freeSlots.isEmpty() ? nextSlot++ : freeSlots.popInt();
        // A slot inside the current table only needs the body's group set.
        if (body.slot < apartSize) {
            group(body);
            return;
        }
        // The table is full: a bigger one takes over every pair and every slotted body.
        GroupFilterTableRef old = apart;
        while (apartSize <= body.slot) apartSize = Math.max(64, apartSize * 2);
        apart = new GroupFilterTable(apartSize).toRef();
        for (long key : apartPairs.keySet()) apart.disableCollision((int) (key >>> 32), (int) key);
        // Every slotted body, this one included, is regrouped so its collision group points at the
        // new table before the old one is closed.
        for (PhysicsBody each : bodies) {
            if (each.slot >= 0) group(each);
        }
        if (old != null) old.close();
    }

    private void group(PhysicsBody body) {
        // Group id 0 is shared and the sub-group is the body's slot, which the table's pairs refer
        // to; the wrapper is closed once the body has taken the group.
        try (CollisionGroup group = new CollisionGroup(apart, 0, body.slot)) {
            body.body.setCollisionGroup(group);
        }
    }

    /** The wheeled drive of a chassis; null when it has no wheels or Jolt refuses it. */
    public PhysicsVehicle createVehicle(PhysicsBody chassis, VehicleSettings settings) {
        // A chassis that is missing, destroyed, of another space or without wheels gets no
        // vehicle.
        if (destroyed || chassis == null || chassis.isDestroyed() || chassis.space() != this
                || settings == null || settings.wheelCount() == 0) return null;
        try {
            PhysicsVehicle vehicle = new PhysicsVehicle(this, chassis, settings,
                    bodyInterface.getObjectLayer(chassis.id));
            system.addConstraint(vehicle.constraint);
            // The constraint's step listener is registered alongside it; removeVehicle takes both
            // away, the listener first.
            system.addStepListener(vehicle.constraint.getStepListener());
            vehicles.add(vehicle);
            chassis.vehicles.add(vehicle);
            return vehicle;
        } catch (RuntimeException e) {
            ZarithJolt.LOGGER.warn("Zarith: {} refused a vehicle: {}", name, e.toString());
            return null;
        }
    }

    void removeVehicle(PhysicsVehicle vehicle) {
        system.removeStepListener(vehicle.constraint.getStepListener());
        system.removeConstraint(vehicle.constraint);
        vehicles.remove(vehicle);
        vehicle.chassis.vehicles.remove(vehicle);
    }

    /**
     * Pushes every body whose centre of mass is within the radius away from the point, with an impulse of
     * mass × strength, fading to nothing at the radius. Returns how many were pushed.
     */
    public int explode(double x, double y, double z, float radius, float strength) {
        if (destroyed) return 0;
        int count = 0;
        for (PhysicsBody body : bodies) {
            // Distance is measured from the centre of mass, not from the body's grid origin.
            RVec3 com = bodyInterface.getCenterOfMassPosition(body.id);
            Vector3f push = new Vector3f((float) (com.xx() - x), (float) (com.yy() - y), (float) (com.zz() - z));
            float distance = push.length();
            if (distance > radius) continue;
            // A body at the point itself has no direction away from it, so it is pushed straight
            // up.
            if (distance < 1.0e-3F) push.set(0, 1, 0); else push.div(distance);
            // The impulse falls off linearly with distance: radius 4, distance 1, mass 10 and
            // strength 2 give 10 × 2 × 0.75 = 15 along the push.
            push.mul(body.mass() * strength * (1 - distance / radius));
            bodyInterface.addImpulse(body.id, new Vec3(push.x, push.y, push.z));
            // Sleeping bodies are woken so the impulse takes effect.
            bodyInterface.activateBody(body.id);
            count++;
        }
        return count;
    }

    /** Destroys every vehicle, joint, body and collider, then the Jolt system. */
    public void destroy() {
        if (destroyed) return;
        // Copies are iterated because destroying a joint removes it from joints through
        // removeJoint; vehicles and joints go before the bodies they reference.
        for (PhysicsVehicle vehicle : new ArrayList<>(vehicles)) vehicle.destroy();
        for (PhysicsJoint joint : new ArrayList<>(joints)) joint.destroy();
        for (PhysicsBody body : new ArrayList<>(bodies)) body.destroy();
        // Tiles are cleared before destroyed is set and the system closed, since clearing removes
        // their bodies through the body interface.
        for (Tile tile : tiles.values()) clear(tile);
        tiles.clear();
        destroyed = true;
        system.close();
        layers.close();
        layerVsBroadPhase.close();
        layerPairs.close();
        // The filter table exists only once some body has taken a slot.
        if (apart != null) apart.close();
    }

    // --- shapes ---------------------------------------------------------------------------------

    /** The colliding boxes as one shape, with mass, centre of mass and inertia from all boxes. */
    private static Built build(BodyShape shape, float defaultDensity) {
        // Box layout as read here: centre at 0..2, half extents at 3..5, density at 6 (0 or less
        // uses the default), and a collision flag at 7.
        List<float[]> colliding = new ArrayList<>();
        double mass = 0, mx = 0, my = 0, mz = 0;
        for (float[] b : shape.boxes()) {
            double m = boxMass(b, defaultDensity);
            mass += m;
            mx += m * b[0];
            my += m * b[1];
            mz += m * b[2];
            // Every box adds mass and pulls the centre of mass, colliding or not; only boxes with
            // a nonzero flag become colliders.
            if (b[7] != 0) colliding.add(b);
        }
        // The negated test also rejects a NaN mass; no mass or no collider means no body.
        if (!(mass > 0) || colliding.isEmpty()) return null;
        double cx = mx / mass, cy = my / mass, cz = mz / mass;
        double[] inertia = new double[9];
        for (float[] b : shape.boxes()) {
            double m = boxMass(b, defaultDensity);
            double x = 2 * b[3], y = 2 * b[4], z = 2 * b[5];
            double dx = b[0] - cx, dy = b[1] - cy, dz = b[2] - cz;
            // Each box adds its own inertia about its centre, m(b² + c²)/12 with full extents,
            // plus the parallel-axis term for its offset from the shared centre; a unit cube of
            // mass 1 at the centre adds 1/6 on each diagonal.
            inertia[0] += m * ((y * y + z * z) / 12 + dy * dy + dz * dz);
            inertia[4] += m * ((x * x + z * z) / 12 + dx * dx + dz * dz);
            inertia[8] += m * ((x * x + y * y) / 12 + dx * dx + dy * dy);
            // Products of inertia enter with a negative sign; the tensor is symmetric, so the
            // lower triangle is copied after the loop.
            inertia[1] -= m * dx * dy;
            inertia[2] -= m * dx * dz;
            inertia[5] -= m * dy * dz;
        }
        inertia[3] = inertia[1];
        inertia[6] = inertia[2];
        inertia[7] = inertia[5];
        ShapeRefC inner = boxesShape(colliding);
        if (inner == null) return null;
        // Jolt's own centre of mass for the colliders spreads density evenly over the colliding
        // boxes alone; the offset moves it to the mass-weighted centre computed above.
        Vec3 innerCom = inner.getCenterOfMass();
        ShapeRefC outer = create(new OffsetCenterOfMassShapeSettings(new Vec3(
                (float) cx - innerCom.getX(), (float) cy - innerCom.getY(), (float) cz - innerCom.getZ()), inner));
        // The local handle to inner is released once outer has been built from it.
        inner.close();
        return outer == null ? null : new Built(outer, (float) mass, new Vector3f((float) cx, (float) cy, (float) cz),
                inertia);
    }

    private static double boxMass(float[] b, float defaultDensity) {
        // Volume is 8 × hx × hy × hz because each full extent is twice the half extent; density 2
        // with halves of 0.5 gives a mass of 2.
        float density = b[6] > 0 ? b[6] : defaultDensity;
        return density * 8.0 * b[3] * b[4] * b[5];
    }

    private static MassProperties massProperties(Built built) {
        MassProperties mass = new MassProperties();
        mass.setMass(built.mass);
        float[] m = new float[16];
        // Puts each 3×3 entry in the upper-left of a 4×4 array at row × 4 + column; the tensor is
        // symmetric, so row- or column-major reading gives the same matrix.
        for (int i = 0; i < 9; i++) m[(i / 3) * 4 + i % 3] = (float) built.inertia[i];
        // The fourth diagonal entry is 1, as in an affine 4×4 matrix.
        m[15] = 1;
        try (Mat44 inertia = new Mat44(m)) {
            mass.setInertia(inertia);
        }
        return mass;
    }

    /** Boxes given as centre and half extent, in one shape whose origin is the frame's. */
    private static ShapeRefC boxesShape(List<float[]> boxes) {
        ShapeSettings settings;
        // A single box is placed by a translated shape; several go into one static compound, each
        // at its own centre.
        if (boxes.size() == 1) {
            float[] b = boxes.get(0);
            settings = new RotatedTranslatedShapeSettings(new Vec3(b[0], b[1], b[2]), Quat.sIdentity(), box(b));
        } else {
            StaticCompoundShapeSettings compound = new StaticCompoundShapeSettings();
            for (float[] b : boxes) compound.addShape(new Vec3(b[0], b[1], b[2]), Quat.sIdentity(), box(b));
            settings = compound;
        }
        return create(settings);
    }

    private static BoxShapeSettings box(float[] b) {
        // Half extents below 0.005 are raised so that Jolt still gets a box.
        float hx = Math.max(b[3], 0.005F), hy = Math.max(b[4], 0.005F), hz = Math.max(b[5], 0.005F);
        // The rounding may not exceed the thinnest half extent: carpets are 1/32 thick.
        return new BoxShapeSettings(new Vec3(hx, hy, hz), Math.min(0.05F, 0.5F * Math.min(hx, Math.min(hy, hz))));
    }

    private static ShapeRefC create(ShapeSettings settings) {
        // The settings reference is held while the shape is created and released in finally; an
        // error is logged and gives null.
        ShapeSettingsRef ref = settings.toRef();
        try (ShapeResult result = ref.create()) {
            if (result.hasError()) {
                ZarithJolt.LOGGER.warn("Zarith: shape refused: {}", result.getError());
                return null;
            }
            return result.get();
        } finally {
            ref.close();
        }
    }

    // --- terrain --------------------------------------------------------------------------------

    /**
     * Makes sure the tiles around every body exist and are current. An awake body near an unloaded column is
     * frozen instead, since what lies there is unknown.
     */
    private void streamTerrain() {
        int minY = terrain.minBuildY(), maxY = terrain.maxBuildY();
        for (PhysicsBody body : bodies) {
            boolean active = bodyInterface.isActive(body.id);
            ConstAaBox bounds = body.body.getWorldSpaceBounds();
            Vec3 lo = bounds.getMin(), hi = bounds.getMax();
            // The padding is half a block plus 1.5 ticks of travel for an awake body: at 20 b/s
            // that adds 20 × 0.05 × 1.5 = 1.5, giving 2 blocks; a sleeping body gets only 0.5.
            float margin = 0.5F + (active ? bodyInterface.getLinearVelocity(body.id).length() * DT * 1.5F : 0);
            float below = margin;
            // The bottom of the range extends by each vehicle's reach, so the ground under the
            // wheels is streamed even while the hull rides high.
            for (PhysicsVehicle vehicle : body.vehicles) below = Math.max(below, margin + vehicle.reach());
            // An arithmetic shift right by 3 after floor divides by 8 rounding down, so block −1
            // falls in tile −1 and block 8 in tile 1.
            int x0 = floor(lo.getX() - margin) >> 3, x1 = floor(hi.getX() + margin) >> 3;
            int z0 = floor(lo.getZ() - margin) >> 3, z1 = floor(hi.getZ() + margin) >> 3;
            // Y is clamped to the build range before dividing, so no tile is made wholly outside
            // it.
            int y0 = Math.max(floor(lo.getY() - below), minY) >> 3;
            int y1 = Math.min(floor(hi.getY() + margin), maxY - 1) >> 3;
            for (int tx = x0; tx <= x1; tx++) {
                for (int tz = z0; tz <= z1; tz++) {
                    // Loading is checked at the column's corner block; an unloaded column is
                    // skipped, and an awake body is stopped and put to sleep once, after which
                    // later unloaded columns are just skipped.
                    if (!terrain.isLoaded(tx << 3, tz << 3)) {
                        if (active) {
                            bodyInterface.setLinearAndAngularVelocity(body.id, new Vec3(), new Vec3());
                            bodyInterface.deactivateBody(body.id);
                            active = false;
                        }
                        continue;
                    }
                    for (int ty = y0; ty <= y1; ty++) {
                        // Each tile coordinate keeps its low 21 bits and the three are packed into
                        // one long with z lowest; a negative coordinate wraps into 21-bit two's
                        // complement, so tx −1 becomes 0x1FFFFF.
                        long key = (long) (tx & 0x1FFFFF) << 42 | (long) (ty & 0x1FFFFF) << 21 | (tz & 0x1FFFFF);
                        Tile tile = tiles.get(key);
                        if (tile == null) {
                            tile = new Tile(tx, ty, tz);
                            tiles.put(key, tile);
                            fill(tile, minY, maxY);
                        } else if (tick - tile.checked >= CHECK_TICKS && changed(tile, minY, maxY)) {
                            clear(tile);
                            fill(tile, minY, maxY);
                            // Bodies near a rebuilt tile are woken, since sleeping ones would not
                            // notice new or missing ground.
                            wake(tile);
                        }
                        // used is stamped on a freshly made tile too, which keeps it through the
                        // next sweep.
                        tile.used = tick;
                    }
                }
            }
        }
        // Once every 20 ticks the sweep frees tiles no body has covered for more than KEEP_TICKS
        // ticks, clearing their colliders before dropping them.
        if (tick % 20 == 0) {
            tiles.values().removeIf(tile -> {
                if (tick - tile.used <= KEEP_TICKS) return false;
                clear(tile);
                return true;
            });
        }
    }

    private static int floor(float v) {
        return (int) Math.floor(v);
    }

    /** Reads the tile's blocks and builds its colliders: full cubes merged, one body per layer and friction. */
    private void fill(Tile tile, int minY, int maxY) {
        // Stamped here so that changed runs no sooner than CHECK_TICKS after a fill; tile.ids is
        // not emptied here, so a rebuild must clear first.
        tile.checked = tick;
        int bx = tile.tx << 3, by = tile.ty << 3, bz = tile.tz << 3;
        Map<Long, Group> groups = new HashMap<>();
        for (int i = 0; i < 512; i++) {
            // Cell index i decodes as in Tile: x in bits 0..2, z in bits 3..5, y in bits 6..8.
            int lx = i & 7, lz = (i >> 3) & 7, ly = i >> 6, x = bx + lx, y = by + ly, z = bz + lz;
            // Cells outside the build height get no token and no collider.
            if (y < minY || y >= maxY) continue;
            tile.tokens[i] = terrain.stateToken(x, y, z);
            if (terrain.isFullCube(x, y, z)) {
                // A full cube always goes to a non-soft group of its friction, whatever isSoft
                // says, and is merged later instead of being added as its own box.
                group(groups, false, terrain.friction(x, y, z)).full[i] = true;
                continue;
            }
            scratch.clear();
            terrain.collisionBoxes(x, y, z, sink);
            if (scratch.isEmpty()) continue;
            Group group = group(groups, terrain.isSoft(x, y, z), terrain.friction(x, y, z));
            // A lone box covering the whole cell counts as a full cell of its group, soft or not,
            // so it can merge too.
            if (scratch.size() == 6 && scratch.getFloat(0) <= 0 && scratch.getFloat(1) <= 0
                    && scratch.getFloat(2) <= 0 && scratch.getFloat(3) >= 1 && scratch.getFloat(4) >= 1
                    && scratch.getFloat(5) >= 1) {
                group.full[i] = true;
                continue;
            }
            for (int k = 0; k < scratch.size(); k += 6) {
                // Other boxes are shifted from block-local to tile-local coordinates and stored
                // centred.
                group.boxes.add(centred(lx + scratch.getFloat(k), ly + scratch.getFloat(k + 1),
                        lz + scratch.getFloat(k + 2), lx + scratch.getFloat(k + 3), ly + scratch.getFloat(k + 4),
                        lz + scratch.getFloat(k + 5)));
            }
        }
        // Each group becomes one static body at the tile's corner, on the soft or hard terrain
        // layer, with the group's friction, added asleep.
        for (Group group : groups.values()) {
            merge(group);
            if (group.boxes.isEmpty()) continue;
            ShapeRefC shape = boxesShape(group.boxes);
            if (shape == null) continue;
            try (BodyCreationSettings create = new BodyCreationSettings(shape, new RVec3(bx, by, bz),
                    Quat.sIdentity(), EMotionType.Static, group.soft ? SOFT_TERRAIN : TERRAIN)) {
                create.setFriction(group.friction);
                int id = bodyInterface.createAndAddBody(create, EActivation.DontActivate);
                // -1 means Jolt gave no body, so nothing is recorded or counted.
                if (id != -1) {
                    tile.ids.add(id);
                    terrainColliders++;
                }
            } catch (RuntimeException e) {
                ZarithJolt.LOGGER.warn("Zarith: {} refused a terrain collider: {}", name, e.toString());
            } finally {
                shape.close();
            }
        }
    }

    private static Group group(Map<Long, Group> groups, boolean soft, float friction) {
        // The soft flag sits above the friction's 32 bits, so the same friction gives separate
        // soft and hard groups.
        long key = (soft ? 1L << 32 : 0L) | (Float.floatToIntBits(friction) & 0xFFFFFFFFL);
        return groups.computeIfAbsent(key, k -> new Group(soft, friction));
    }

    private static float[] centred(float x0, float y0, float z0, float x1, float y1, float z1) {
        // Corners (0, 0, 0) and (1, 0.5, 1) give centre (0.5, 0.25, 0.5) and half extents (0.5,
        // 0.25, 0.5).
        return new float[]{(x0 + x1) / 2, (y0 + y1) / 2, (z0 + z1) / 2, (x1 - x0) / 2, (y1 - y0) / 2, (z1 - z0) / 2};
    }

    /** Greedily joins the group's full cells into boxes: runs along x, grown along z, then y. */
    private static void merge(Group group) {
        boolean[] full = group.full;
        // Scanning in index order meets each box's lowest x, z, y corner first; the cells a box
        // takes are cleared so that no later box uses them again.
        for (int i = 0; i < 512; i++) {
            if (!full[i]) continue;
            int x0 = i & 7, z0 = (i >> 3) & 7, y0 = i >> 6, x1 = x0, z1 = z0, y1 = y0;
            while (x1 < 7 && full[i + x1 + 1 - x0]) x1++;
            while (z1 < 7 && filled(full, x0, x1, z1 + 1, z1 + 1, y0, y0)) z1++;
            while (y1 < 7 && filled(full, x0, x1, z0, z1, y1 + 1, y1 + 1)) y1++;
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    for (int x = x0; x <= x1; x++) full[y << 6 | z << 3 | x] = false;
                }
            }
            // The box spans whole cells from the corner to x1, z1, y1 inclusive; a full floor of
            // 64 cells at y 0 becomes one box with centre (4, 0.5, 4) and half extents (4, 0.5,
            // 4).
            group.boxes.add(centred(x0, y0, z0, x1 + 1, y1 + 1, z1 + 1));
        }
    }

    /**
     * Every range is inclusive, and cells are indexed y << 6 | z << 3 | x as in the tile's layout.
     */
    private static boolean filled(boolean[] full, int x0, int x1, int z0, int z1, int y0, int y1) {
        for (int y = y0; y <= y1; y++) {
            for (int z = z0; z <= z1; z++) {
                for (int x = x0; x <= x1; x++) {
                    if (!full[y << 6 | z << 3 | x]) return false;
                }
            }
        }
        return true;
    }

    /** Whether any block of the tile changed since it was read. */
    private boolean changed(Tile tile, int minY, int maxY) {
        // checked is stamped even when nothing changed, so streamTerrain waits CHECK_TICKS before
        // comparing again.
        tile.checked = tick;
        int bx = tile.tx << 3, by = tile.ty << 3, bz = tile.tz << 3;
        for (int i = 0; i < 512; i++) {
            int y = by + (i >> 6);
            if (y < minY || y >= maxY) continue;
            // Tokens are compared by identity, and the scan stops at the first difference.
            if (terrain.stateToken(bx + (i & 7), y, bz + ((i >> 3) & 7)) != tile.tokens[i]) return true;
        }
        return false;
    }

    private void clear(Tile tile) {
        // Each static body is removed from the system before it is destroyed, the order Jolt
        // needs.
        for (int i = 0; i < tile.ids.size(); i++) {
            bodyInterface.removeBody(tile.ids.getInt(i));
            bodyInterface.destroyBody(tile.ids.getInt(i));
        }
        // The count drops by the tile's bodies; the tile itself stays in the map unless the caller
        // drops it.
        terrainColliders -= tile.ids.size();
        tile.ids.clear();
    }

    /** Wakes the bodies around a tile whose blocks changed. */
    private void wake(Tile tile) {
        // The shift binds after the addition, so tile.tx + 1 << 3 is the far corner at (tx + 1) ×
        // 8; a margin of one block reaches bodies resting on the tile's faces.
        wake(new Vec3(tile.tx << 3, tile.ty << 3, tile.tz << 3), new Vec3(tile.tx + 1 << 3, tile.ty + 1 << 3,
                tile.tz + 1 << 3), 1);
    }

    /** Wakes the bodies within the margin of a box, such as those that leant on a body removed or reshaped. */
    private void wake(Vec3 min, Vec3 max, float margin) {
        float x0 = min.getX() - margin, y0 = min.getY() - margin, z0 = min.getZ() - margin;
        float x1 = max.getX() + margin, y1 = max.getY() + margin, z1 = max.getZ() + margin;
        for (PhysicsBody body : bodies) {
            ConstAaBox bounds = body.body.getWorldSpaceBounds();
            Vec3 lo = bounds.getMin(), hi = bounds.getMax();
            // The overlap test is inclusive on every axis, so a body just touching the widened box
            // is woken too.
            if (hi.getX() >= x0 && lo.getX() <= x1 && hi.getY() >= y0 && lo.getY() <= y1
                    && hi.getZ() >= z0 && lo.getZ() <= z1) body.activate();
        }
    }
}
