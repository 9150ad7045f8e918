package com.brarira.zarith.core.physics;

import com.github.stephengold.joltjni.Body;
import com.github.stephengold.joltjni.BodyInterface;
import com.github.stephengold.joltjni.Quat;
import com.github.stephengold.joltjni.RVec3;
import com.github.stephengold.joltjni.Vec3;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * A dynamic body in a {@link PhysicsSpace}. Its pose is its grid origin and rotation, not its centre of mass.
 * Once destroyed it keeps answering with its last velocities, and its mutators do nothing.
 */
public final class PhysicsBody {

    private final PhysicsSpace space;
    final Body body;
    final int id;
    final List<PhysicsJoint> joints = new ArrayList<>();
    final List<PhysicsVehicle> vehicles = new ArrayList<>();
    /** The slot in the space's no-collide table, -1 without one. */
    int slot = -1;
    /** The density of boxes given without one, kept for reshapes. */
    final float density;
    private final Vector3f centerOfMass = new Vector3f();
    private final Vector3f lastLinear = new Vector3f(), lastAngular = new Vector3f();
    private float mass;
    private boolean destroyed;
    private Object owner;

    PhysicsBody(PhysicsSpace space, Body body, float mass, Vector3f centerOfMass, float density) {
        this.space = space;
        this.body = body;
        // The id is cached because every BodyInterface call goes by it.
        this.id = body.getId();
        this.density = density;
        setMass(mass, centerOfMass);
    }

    void setMass(float mass, Vector3f centerOfMass) {
        this.mass = mass;
        this.centerOfMass.set(centerOfMass);
    }

    private BodyInterface bi() {
        return space.bodyInterface();
    }

    public PhysicsSpace space() {
        return space;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /** Removes the body, its joints and its vehicles from the space. */
    public void destroy() {
        // Calling destroy again does nothing.
        if (destroyed) return;
        // Snapshots the velocities while the getters still read the live body; destroyed is set
        // only at the end, after removal, so the snapshot must come first.
        linearVelocity(lastLinear);
        angularVelocity(lastAngular);
        // Iterates copies, so each destroy call may remove entries from these lists without
        // upsetting the loop.
        for (PhysicsVehicle vehicle : new ArrayList<>(vehicles)) vehicle.destroy();
        for (PhysicsJoint joint : new ArrayList<>(joints)) joint.destroy();
        space.removeBody(this);
        destroyed = true;
    }

    /** The total mass, kg, including boxes that only add mass. */
    public float mass() {
        return mass;
    }

    /** The centre of mass in the grid frame (a copy). */
    public Vector3f localCenterOfMass() {
        // A copy, so callers cannot change the stored centre of mass.
        return new Vector3f(centerOfMass);
    }

    public Object owner() {
        return owner;
    }

    public void setOwner(Object owner) {
        this.owner = owner;
    }

    /** Every joint on this body, from either side. */
    public Collection<PhysicsJoint> joints() {
        // A read-only view of the live list.
        return Collections.unmodifiableList(joints);
    }

    public boolean isActive() {
        // Always false once destroyed.
        return !destroyed && bi().isActive(id);
    }

    public void activate() {
        if (!destroyed) bi().activateBody(id);
    }

    public void deactivate() {
        if (!destroyed) bi().deactivateBody(id);
    }

    public float friction() {
        // A destroyed body reports friction 0.
        return destroyed ? 0.0F : bi().getFriction(id);
    }

    public void setFriction(float friction) {
        if (!destroyed) bi().setFriction(id, friction);
    }

    /** The grid origin and rotation in the world. */
    public void readPose(Vector3d originOut, Quaternionf rotationOut) {
        // On a destroyed body the outputs are left untouched.
        if (destroyed) return;
        RVec3 position = new RVec3();
        Quat rotation = new Quat();
        bi().getPositionAndRotation(id, position, rotation);
        // The position stays in double precision; only the rotation is float.
        originOut.set(position.xx(), position.yy(), position.zz());
        rotationOut.set(rotation.getX(), rotation.getY(), rotation.getZ(), rotation.getW());
    }

    /** A grid-frame point in the world at the current pose. */
    public Vector3d toWorld(Vector3d local, Vector3d out) {
        // If the body is destroyed these stay at zero and identity, so the result is just local.
        Vector3d origin = new Vector3d();
        Quaternionf rotation = new Quaternionf();
        readPose(origin, rotation);
        // The local point is narrowed to float before rotating; only the origin offset stays
        // double.
        Vector3f turned = rotation.transform(new Vector3f((float) local.x, (float) local.y, (float) local.z));
        return out.set(origin.x + turned.x, origin.y + turned.y, origin.z + turned.z);
    }

    /** The velocity of the centre of mass, b/s. */
    public Vector3f linearVelocity(Vector3f out) {
        return destroyed ? out.set(lastLinear) : set(out, bi().getLinearVelocity(id));
    }

    /** The spin, rad/s. */
    public Vector3f angularVelocity(Vector3f out) {
        return destroyed ? out.set(lastAngular) : set(out, bi().getAngularVelocity(id));
    }

    private static Vector3f set(Vector3f out, Vec3 v) {
        return out.set(v.getX(), v.getY(), v.getZ());
    }

    public void setLinearVelocity(float vx, float vy, float vz) {
        if (!destroyed) bi().setLinearVelocity(id, new Vec3(vx, vy, vz));
    }

    public void setVelocities(Vector3f linear, Vector3f angular) {
        if (!destroyed) {
            bi().setLinearAndAngularVelocity(id, new Vec3(linear.x, linear.y, linear.z),
                    new Vec3(angular.x, angular.y, angular.z));
        }
    }

    public void addVelocity(float dvx, float dvy, float dvz) {
        if (destroyed) return;
        Vec3 v = bi().getLinearVelocity(id);
        setLinearVelocity(v.getX() + dvx, v.getY() + dvy, v.getZ() + dvz);
    }

    public void addAngularVelocity(float dwx, float dwy, float dwz) {
        if (destroyed) return;
        Vec3 w = bi().getAngularVelocity(id);
        bi().setAngularVelocity(id, new Vec3(w.getX() + dwx, w.getY() + dwy, w.getZ() + dwz));
    }

    /** An impulse, N·s, at a world point; an off-centre point also spins the body. */
    public void addImpulse(float ix, float iy, float iz, double px, double py, double pz) {
        // The point is a world position, kept in double precision.
        if (!destroyed) bi().addImpulse(id, new Vec3(ix, iy, iz), new RVec3(px, py, pz));
    }

    /** A linear impulse at the centre of mass and an angular impulse. */
    public void addImpulses(Vector3f linearImpulse, Vector3f angularImpulse) {
        if (destroyed) return;
        // These go to the Body itself; the body is woken afterwards.
        body.addImpulse(new Vec3(linearImpulse.x, linearImpulse.y, linearImpulse.z));
        body.addAngularImpulse(new Vec3(angularImpulse.x, angularImpulse.y, angularImpulse.z));
        activate();
    }

    /** A force (N) at the centre of mass and a torque (N·m), both for the next step; none while paused. */
    public void addForceAndTorque(float fx, float fy, float fz, float tx, float ty, float tz) {
        // While paused the force and torque are dropped, not kept for later.
        if (destroyed || space.isPaused()) return;
        bi().addForce(id, new Vec3(fx, fy, fz));
        bi().addTorque(id, new Vec3(tx, ty, tz));
    }

    /** A held body neither sleeps nor feels gravity. */
    public void setHeld(boolean held) {
        if (destroyed) return;
        body.setAllowSleeping(!held);
        // Releasing sets the gravity factor to 1 whatever it was before.
        bi().setGravityFactor(id, held ? 0.0F : 1.0F);
        if (held) activate();
    }

    /**
     * Steers the centre of mass towards a world point: the velocity is the distance times the responsiveness,
     * at most maxSpeed b/s, and the spin dies down.
     */
    public void driveTowards(double x, double y, double z, float responsiveness, float maxSpeed) {
        if (destroyed) return;
        // Measured from the centre of mass, not the grid origin.
        RVec3 com = bi().getCenterOfMassPosition(id);
        // Example: a target 4 blocks away with responsiveness 2 asks for 8 b/s, cut down to
        // maxSpeed if that is lower.
        Vector3f v = new Vector3f((float) (x - com.xx()), (float) (y - com.yy()), (float) (z - com.zz()))
                .mul(responsiveness);
        if (v.length() > maxSpeed) v.normalize(maxSpeed);
        // Each call keeps 80% of the spin.
        Vector3f spin = angularVelocity(new Vector3f()).mul(0.8F);
        setVelocities(v, spin);
    }
}
