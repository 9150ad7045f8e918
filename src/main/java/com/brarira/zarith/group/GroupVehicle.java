package com.brarira.zarith.group;

import com.brarira.zarith.core.physics.BoatSettings;
import com.brarira.zarith.core.physics.BodyShape;
import com.brarira.zarith.core.physics.HelicopterSettings;
import com.brarira.zarith.core.physics.HoverSettings;
import com.brarira.zarith.core.physics.PhysicsBoat;
import com.brarira.zarith.core.physics.PhysicsBody;
import com.brarira.zarith.core.physics.PhysicsHelicopter;
import com.brarira.zarith.core.physics.PhysicsHover;
import com.brarira.zarith.core.physics.PhysicsPlane;
import com.brarira.zarith.core.physics.PhysicsRocket;
import com.brarira.zarith.core.physics.PhysicsSpace;
import com.brarira.zarith.core.physics.PhysicsVehicle;
import com.brarira.zarith.core.physics.PlaneSettings;
import com.brarira.zarith.core.physics.RocketSettings;
import com.brarira.zarith.core.physics.VehicleSettings;
import com.brarira.zarith.mixin.LivingEntityAccessor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * The drivable extension of a block group. A wheeled drive is built from the {@linkplain VehicleSettings
 * wheel settings}; on top of it, or instead of it, a {@linkplain #boat(BoatSettings) boat},
 * {@linkplain #helicopter(HelicopterSettings) helicopter}, {@linkplain #plane(PlaneSettings) plane},
 * {@linkplain #rocket(RocketSettings) rocket} or {@linkplain #hover(HoverSettings) hover} drive can be
 * attached. The object also carries the rider's seat marker, the block drawn for the wheels and the
 * {@linkplain #ballast(float, float, float, float, float, float, float) ballast}.
 */
public final class GroupVehicle {
    /**
     * The wheel build, tuning and gears of the wheeled (ground) drive. Never null - a vehicle with an empty
     * set simply has no wheeled drive, which is how the water and air variants ride one class.
     */
    public final VehicleSettings settings;
    /** The water craft variant, or null for ground vehicles, see {@link #boat}. */
    public BoatSettings boat;
    /** The air craft variant, or null when the group does not fly, see {@link #helicopter}. */
    public HelicopterSettings helicopter;
    /** The fixed-wing variant, or null without one, see {@link #plane}. */
    public PlaneSettings plane;
    /** The rocket-motor variant, or null without one, see {@link #rocket}. */
    public RocketSettings rocket;
    /** The thruster-floater variant, or null without one, see {@link #hover}. */
    public HoverSettings hover;
    /** Where the rider rides, as a marker offset in the chassis part's frame. */
    public final Vector3f seat = new Vector3f();
    /** The block the wheels are drawn with, air by default. */
    public BlockState wheelState = Blocks.f_50016_.m_49966_();
    /** The ballast load in kilograms (0 = none) - see {@link #ballast}. */
    public float ballast;
    /** The ballast slab's low corner - see {@link #ballast}, ignored when the load is none. */
    public final Vector3f ballastMin = new Vector3f();
    /** The ballast slab's high corner, see {@link #ballastMin}. */
    public final Vector3f ballastMax = new Vector3f();
    /** The wheeled drive, live on the server, null while the engine is off or the group has no wheels. */
    PhysicsVehicle vehicle;
    /** The water craft drive, live on the server while the engine lives - see {@link #boat}. */
    PhysicsBoat hull;
    /** The air craft drive, live on the server while the engine lives - see {@link #helicopter}. */
    PhysicsHelicopter rotor;
    /** The fixed-wing drive, live on the server while the engine lives - see {@link #plane}. */
    PhysicsPlane wings;
    /** The rocket motor, live on the server while the engine lives - see {@link #rocket}. */
    PhysicsRocket motor;
    /** The thruster-floater drive, live on the server while the engine lives - see {@link #hover}. */
    PhysicsHover floater;
    /** The rider's id for the drive inputs below, -1 while nobody is at the controls, see {@link #input}. */
    private int inputDriver = -1;
    /** The driver's forward drive input this tick, -1..1 - see {@link #input}. */
    private float inputAccelerate;
    /** The driver's turn-right input this tick, -1..1 - see {@link #input}. */
    private float inputRight;
    /** The driver's lift input this tick, -1..1 - see {@link #input}. */
    private float inputLift;
    /** The driver's hand brake input this tick - see {@link #input}. */
    private boolean inputHandBrake;
    /** Gear shifts the driver banked this tick, applied when the engine lives - see {@link #input}. */
    private int pendingShifts;
    /** The gear worth rebuilding the engine in - kept across ignitions, shifts write through. */
    private int savedGear = 1;
    /** The rocket fuel worth rebuilding the motor at - kept across ignitions; see {@link #fuel(float)}. */
    private float savedFuel = 1.0F;
    /** This tick's wheel telemetry in wire order - see {@link #wheelData}. */
    private float[] wheels = new float[0];
    /** The previous tick's wheel telemetry, blended against {@link #wheels} between ticks. */
    private float[] previous = new float[0];
    /** This tick's dashboard speed and RPM readouts, fed by the server. */
    private float speed, rpm;
    /** This tick's dashboard gear readout, fed by the server. */
    private int gear;

    /**
     * Creates a ground drive with just the settings and the rider's seat marker position.
     *
     * @param settings The wheel build and tuning - an empty wheel set makes a water or air vehicle
     *                 (see {@link #boat(BoatSettings)})
     * @param seatX    The seat marker's horizontal offset
     * @param seatY    The seat marker's vertical offset
     * @param seatZ    The seat marker's depth offset
     */
    public GroupVehicle(VehicleSettings settings, float seatX, float seatY, float seatZ) {
        this.settings = settings;
        this.seat.set(seatX, seatY, seatZ);
    }

    /** Creates a water craft - no wheels, the whole drive rides the hull. */
    public GroupVehicle(BoatSettings boat, float seatX, float seatY, float seatZ) {
        this(new VehicleSettings(), seatX, seatY, seatZ);
        this.boat = boat;
    }

    /** Creates an air craft - no wheels, the rotor lifts the hull. */
    public GroupVehicle(HelicopterSettings helicopter, float seatX, float seatY, float seatZ) {
        this(new VehicleSettings(), seatX, seatY, seatZ);
        this.helicopter = helicopter;
    }

    /**
     * Creates a fixed-wing craft - no wheels, the wings lift the hull.
     *
     * @param plane The lift/drag and control tuning - see {@link PlaneSettings}
     * @param seatX The seat marker's horizontal offset
     * @param seatY The seat marker's vertical offset
     * @param seatZ The seat marker's depth offset
     */
    public GroupVehicle(PlaneSettings plane, float seatX, float seatY, float seatZ) {
        this(new VehicleSettings(), seatX, seatY, seatZ);
        this.plane = plane;
    }

    /**
     * Turns the group into a fixed-wing craft.
     *
     * @param plane The lift/drag and control tuning - see {@link PlaneSettings}
     */
    public GroupVehicle plane(PlaneSettings plane) {
        this.plane = plane;
        return this;
    }

    /**
     * Creates a {@linkplain PhysicsRocket rocket} - no wheels, the motor carries the whole hull.
     *
     * @param rocket The motor and propellant tuning - see {@link RocketSettings}
     * @param seatX  The seat marker's horizontal offset
     * @param seatY  The seat marker's vertical offset
     * @param seatZ  The seat marker's depth offset
     */
    public GroupVehicle(RocketSettings rocket, float seatX, float seatY, float seatZ) {
        this(new VehicleSettings(), seatX, seatY, seatZ);
        this.rocket = rocket;
    }

    /**
     * Turns the group into a rocket.
     *
     * @param rocket The motor and propellant tuning - see {@link RocketSettings}
     */
    public GroupVehicle rocket(RocketSettings rocket) {
        this.rocket = rocket;
        return this;
    }

    /**
     * Creates a thruster-floater ({@linkplain PhysicsHover}) - no wheels, the hull rides its thrusters.
     *
     * @param hover The blocks and tuning - see {@link HoverSettings}
     * @param seatX The seat marker's horizontal offset
     * @param seatY The seat marker's vertical offset
     * @param seatZ The seat marker's depth offset
     */
    public GroupVehicle(HoverSettings hover, float seatX, float seatY, float seatZ) {
        this(new VehicleSettings(), seatX, seatY, seatZ);
        this.hover = hover;
    }

    /**
     * Turns the group into a thruster-floater.
     *
     * @param hover The blocks and tuning - see {@link HoverSettings}
     */
    public GroupVehicle hover(HoverSettings hover) {
        this.hover = hover;
        return this;
    }

    /**
     * Sets how much rocket fuel the motor tank holds - 1 is full, a non-finite share fills it. Kept across
     * ignitions and burned down as the rocket flies.
     *
     * @param share The fuel share, 0..1
     */
    public GroupVehicle fuel(float share) {
        // Out-of-range shares clamp to 0..1; NaN or infinite fills the tank. A live motor is
        // updated at once, otherwise the value waits for the next ignition.
        this.savedFuel = Float.isFinite(share) ? Math.max(0, Math.min(1, share)) : 1.0F;
        PhysicsRocket fired = liveRocket();
        if (fired != null) fired.setFuel(savedFuel);
        return this;
    }

    /**
     * Turns the group into a helicopter.
     *
     * @param helicopter The rotor tuning and input rates - see {@link HelicopterSettings}
     */
    public GroupVehicle helicopter(HelicopterSettings helicopter) {
        this.helicopter = helicopter;
        return this;
    }

    /**
     * Turns the group into a water craft.
     *
     * @param boat The hull, propeller, rudder and keel tuning - see {@link BoatSettings}
     */
    public GroupVehicle boat(BoatSettings boat) {
        this.boat = boat;
        return this;
    }

    /**
     * The live wheeled drive - server side only, null while the engine is off or the group has no wheels.
     *
     * @return The wheeled vehicle, or null
     */
    public PhysicsVehicle vehicle() {
        // A destroyed drive reads as absent, so callers never act on a body removed from the
        // space.
        return vehicle == null || vehicle.isDestroyed() ? null : vehicle;
    }

    /**
     * The live water craft drive - server side only, null while the engine is off or the group has no
     * {@linkplain #boat(BoatSettings) boat settings}.
     *
     * @return The water craft drive, or null
     */
    public PhysicsBoat liveBoat() {
        return hull == null || hull.isDestroyed() ? null : hull;
    }

    /**
     * The live air craft drive - server side only, null while the engine is off or the group has no
     * {@linkplain #helicopter(HelicopterSettings) helicopter settings}.
     *
     * @return The air craft drive, or null
     */
    public PhysicsHelicopter liveHelicopter() {
        return rotor == null || rotor.isDestroyed() ? null : rotor;
    }

    /**
     * The live fixed-wing drive - server side only, null while the engine is off or the group has no
     * {@linkplain #plane(PlaneSettings) plane settings}.
     *
     * @return The fixed-wing drive, or null
     */
    public PhysicsPlane livePlane() {
        return wings == null || wings.isDestroyed() ? null : wings;
    }

    /**
     * The live rocket motor - server side only, null while the engine is off or the group has no
     * {@linkplain #rocket(RocketSettings) rocket settings}.
     *
     * @return The rocket motor, or null
     */
    public PhysicsRocket liveRocket() {
        return motor == null || motor.isDestroyed() ? null : motor;
    }

    /**
     * The live thruster-floater drive - server side only, null while the engine is off or the group has no
     * {@linkplain #hover(HoverSettings) hover settings}.
     *
     * @return The floater drive, or null
     */
    public PhysicsHover liveHover() {
        return floater == null || floater.isDestroyed() ? null : floater;
    }

    /** @return The number of wheels fitted */
    public int wheelCount() {
        return settings.wheels().size();
    }

    /**
     * Loads the chassis with ballast - a slab of extra mass spread evenly over the given box.
     *
     * @param kg   The ballast mass, 0 clears it
     * @param minX The ballast slab's low corner, in the chassis part's frame
     * @param minY The ballast slab's low height
     * @param minZ The ballast slab's low depth
     * @param maxX The ballast slab's high corner
     * @param maxY The ballast slab's high height
     * @param maxZ The ballast slab's high depth
     */
    public GroupVehicle ballast(float kg, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        // Negative mass clamps to 0, which means no ballast; corners are stored as given, so an
        // inverted box simply adds nothing.
        this.ballast = Math.max(0, kg);
        this.ballastMin.set(minX, minY, minZ);
        this.ballastMax.set(maxX, maxY, maxZ);
        return this;
    }

    /**
     * Folds the ballast slab into the chassis part's shape as a density, evenly over its volume. An empty
     * load or a slab without volume adds nothing.
     */
    void addBallast(BodyShape shape) {
        // Computed in double so the product of three spans keeps precision; an inverted corner
        // makes the volume zero or negative, which is skipped.
        double volume = (double) (ballastMax.x - ballastMin.x) * (ballastMax.y - ballastMin.y)
                * (ballastMax.z - ballastMin.z);
        if (ballast <= 0 || volume <= 1.0e-6) return;
        shape.add(ballastMin.x, ballastMin.y, ballastMin.z, ballastMax.x, ballastMax.y, ballastMax.z,
                (float) (ballast / volume), false);
    }

    /**
     * Advances the live drive and its rider's inputs.
     *
     * @param holder The group entity - a {@linkplain ServerPlayer player} as first passenger drives, anything
     *               else counts as an empty seat
     * @param space  The server physics space the drive lives in
     * @param body   The chassis part the group hangs off
     */
    void tick(BlockGroupEntity holder, PhysicsSpace space, PhysicsBody body) {
        // The wheeled drive is recreated only when missing or destroyed; the saved gear is applied
        // so a rebuilt engine comes back in the gear it left.
        if (settings.wheelCount() > 0 && (vehicle == null || vehicle.isDestroyed())) {
            vehicle = space.createVehicle(body, settings);
            if (vehicle != null) vehicle.setGear(savedGear);
        }
        // The drive is rebuilt whenever the chassis body changes, not only when it is missing, so
        // a drive never keeps pushing a body that has been replaced.
        if (boat != null && (hull == null || hull.body() != body)) hull = new PhysicsBoat(body, boat);
        if (helicopter != null && (rotor == null || rotor.body() != body)) rotor = new PhysicsHelicopter(body, helicopter);
        if (plane != null && (wings == null || wings.body() != body)) wings = new PhysicsPlane(body, plane);
        // A new motor starts at the fuel carried over from the last one, so refuelling only
        // happens through fuel(float), never by rebuilding.
        if (rocket != null && (motor == null || motor.body() != body)) {
            motor = new PhysicsRocket(body, rocket);
            motor.setFuel(savedFuel);
        }
        if (hover != null && (floater == null || floater.body() != body)) floater = new PhysicsHover(body, hover);
        PhysicsVehicle wheeled = vehicle();
        Entity driver = holder.m_146895_();
        if (driver instanceof ServerPlayer player) {
            // Stored inputs are used only while they came from the rider now in the seat; a new
            // rider falls back to raw keys until their first input() arrives.
            if (inputDriver == player.m_19879_()) {
                // this rider sent inputs through input(), use those and apply the banked shifts
                if (wheeled != null) {
                    // Banked shifts are applied one at a time, so each step goes through the
                    // gearbox's own limits; the resulting gear is saved for the next rebuild.
                    while (pendingShifts > 0) { wheeled.shiftUp(); pendingShifts--; }
                    while (pendingShifts < 0) { wheeled.shiftDown(); pendingShifts++; }
                    savedGear = wheeled.gear();
                }
                drive(wheeled, inputAccelerate, inputRight, inputHandBrake, inputLift);
            } else {
                // no inputs reported yet: fall back to the player's raw movement and jump keys
                boolean jumping = ((LivingEntityAccessor) player).zarith$jumping();
                // Raw movement is reduced to its sign, so the fallback is full or no input; strafe
                // is negated because turn-right is the positive axis here.
                drive(wheeled, Math.signum(player.f_20902_), -Math.signum(player.f_20900_), jumping,
                        jumping ? 1 : 0);
            }
        } else {
            // Clearing the driver id makes a returning rider start over on raw keys, and dropping
            // banked shifts stops them firing for the next rider.
            inputDriver = -1;
            pendingShifts = 0;
            // empty seat: wheels brake, lift is held only by a hover set to park, otherwise it sinks
            drive(wheeled, 0, 0, true, hover != null && hover.parkWhenEmpty ? 0 : -1);
        }
        PhysicsBoat live = liveBoat();
        if (live != null && holder.m_9236_() instanceof ServerLevel level) {
            live.step(wet(level, body, boat.propellerX, boat.propellerY, boat.propellerZ),
                    wet(level, body, boat.rudderX, boat.rudderY, boat.rudderZ),
                    wet(level, body, boat.keelX, boat.keelY, boat.keelZ));
        }
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) {
            // an abandoned helicopter keeps its engine running while it is still airborne
            flying.setEngine(driver instanceof ServerPlayer || flying.airborne());
            flying.step();
        }
        PhysicsPlane flown = livePlane();
        if (flown != null) {
            flown.setEngine(driver instanceof ServerPlayer);
            flown.step();
        }
        PhysicsRocket fired = liveRocket();
        if (fired != null) {
            // the motor runs only with a pilot aboard; the remaining fuel is kept for the next motor
            fired.setEngine(driver instanceof ServerPlayer);
            fired.step();
            // Fuel is read back every tick, so a motor rebuilt for a new body, or a save, picks up
            // what is left rather than a full tank.
            savedFuel = fired.fuel();
        }
        PhysicsHover floating = liveHover();
        if (floating != null) {
            // A hover set to park stays powered with an empty seat, matching the lift of 0 passed
            // to drive() instead of -1.
            floating.setPower(driver instanceof ServerPlayer || hover.parkWhenEmpty);
            floating.step();
        }
    }

    /** Drives whichever engines are configured with the same four inputs, each ignores what it cannot use. */
    private void drive(PhysicsVehicle wheeled, float accelerate, float right, boolean handBrake, float lift) {
        PhysicsPlane flown = livePlane();
        PhysicsRocket fired = liveRocket();
        PhysicsHover floating = liveHover();
        if (wheeled != null) {
            // a plane only steers its wheels and brakes them when lift is down at zero throttle;
            // a rocket or hover keeps its wheels braked
            if (flown != null)
                wheeled.control(0, right, lift < 0 && flown.throttle() == 0);
            else if (fired == null && floating == null) wheeled.control(accelerate, right, handBrake);
            else wheeled.control(0, 0, true);
        }
        PhysicsBoat live = liveBoat();
        if (live != null) live.control(accelerate, right);
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) flying.control(lift, accelerate, right);
        if (flown != null) flown.control(lift, accelerate, right);
        if (fired != null) fired.control(lift, accelerate, right);
        if (floating != null) floating.control(lift, accelerate, right);
    }

    /**
     * How submerged a body-local point is, 0..1. The water is looked up at the point's block, or the block
     * below it when that holds none; no water reads 0.
     */
    private static float wet(ServerLevel level, PhysicsBody body, float x, float y, float z) {
        Vector3d world = body.toWorld(new Vector3d(x, y, z), new Vector3d());
        BlockPos.MutableBlockPos probe =
                new BlockPos.MutableBlockPos(Mth.m_14107_(world.x), Mth.m_14107_(world.y), Mth.m_14107_(world.z));
        FluidState fluid = level.m_6425_(probe);
        // Only fluids tagged as water count; a probe just above the surface looks one block down
        // so a point skimming the top still reads wet.
        if (!fluid.m_205070_(FluidTags.f_13131_)) {
            probe.m_122173_(Direction.DOWN);
            fluid = level.m_6425_(probe);
            if (!fluid.m_205070_(FluidTags.f_13131_)) return 0;
        }
        // The surface is the probed block's base plus the fluid's height inside it, so a partly
        // filled block gives a partial level.
        double surface = probe.m_123342_() + fluid.m_76155_(level, probe);
        // the point counts as a half-block span centred on it
        return (float) Mth.m_14008_((surface - (world.y - 0.25)) / 0.5, 0, 1);
    }

    /** The dashboard's speed readout, from whichever drive the group rides. */
    float dashboardSpeed() {
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) return flying.forwardSpeed();
        PhysicsPlane flown = livePlane();
        if (flown != null) return flown.airspeed();
        PhysicsRocket fired = liveRocket();
        if (fired != null) return fired.speed();
        PhysicsHover floating = liveHover();
        if (floating != null) return floating.forwardSpeed();
        PhysicsVehicle wheeled = vehicle();
        if (wheeled != null) return wheeled.forwardSpeed();
        PhysicsBoat live = liveBoat();
        return live == null ? 0 : live.forwardSpeed();
    }

    /**
     * The dashboard's RPM readout - rotor, engine or propeller RPM, or the throttle share in percent for a
     * plane or rocket.
     */
    float dashboardRpm() {
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) return flying.rotorRpm();
        PhysicsPlane flown = livePlane();
        if (flown != null) return flown.throttle() * 100f;
        PhysicsRocket fired = liveRocket();
        if (fired != null) return fired.throttle() * 100f;
        // a hover craft has no RPM to show
        if (liveHover() != null) return 0;
        PhysicsVehicle wheeled = vehicle();
        if (wheeled != null) return wheeled.engineRpm();
        PhysicsBoat live = liveBoat();
        return live == null ? 0 : live.propellerRpm();
    }

    /**
     * The dashboard's gear readout - the rounded climb rate for a helicopter, plane or hover, the fuel level
     * in percent for a rocket, the gear for a wheeled drive, 0 for the rest.
     */
    int dashboardGear() {
        PhysicsHelicopter flying = liveHelicopter();
        if (flying != null) return Math.round(flying.climbRate());
        PhysicsPlane flown = livePlane();
        if (flown != null) return Math.round(flown.climbRate());
        PhysicsRocket fired = liveRocket();
        if (fired != null) return Math.round(fired.fuel() * 100f);
        PhysicsHover floating = liveHover();
        if (floating != null) return Math.round(floating.climbRate());
        PhysicsVehicle wheeled = vehicle();
        return wheeled == null ? 0 : wheeled.gear();
    }

    /**
     * Stores the rider's inputs for the next tick. Axes are clamped to -1..1 (non-finite ones read 0) and the
     * banked shifts to -8..8.
     */
    void input(ServerPlayer player, float accelerate, float right, boolean handBrake, float lift, int shifts) {
        this.inputDriver = player.m_19879_();
        // Non-finite axes read 0 rather than clamped, since NaN would pass through min and max
        // unchanged.
        this.inputLift = Float.isFinite(lift) ? Math.max(-1f, Math.min(1f, lift)) : 0;
        this.inputAccelerate = Float.isFinite(accelerate) ? Math.max(-1f, Math.min(1f, accelerate)) : 0;
        this.inputRight = Float.isFinite(right) ? Math.max(-1f, Math.min(1f, right)) : 0;
        this.inputHandBrake = handBrake;
        // Shifts accumulate across several inputs within a tick, clamped to -8..8 so a flood of
        // packets cannot bank an unbounded count.
        this.pendingShifts = Math.max(-8, Math.min(8, pendingShifts + shifts));
    }

    /**
     * Whether the wheel's tyre is in contact with the ground - server side only, false while the engine is
     * off.
     */
    public boolean wheelOnGround(int wheel) {
        PhysicsVehicle live = vehicle();
        return live != null && live.onGround(wheel);
    }

    /** The wheel's suspension compression, 0 while the engine is off. */
    public float wheelCompression(int wheel) {
        PhysicsVehicle live = vehicle();
        return live == null ? 0 : live.suspensionCompression(wheel);
    }

    /** The wheel's slip, 0 while the engine is off. */
    public float wheelSlip(int wheel) {
        PhysicsVehicle live = vehicle();
        return live == null ? 0 : live.slip(wheel);
    }

    /**
     * Writes the live wheel telemetry in the wire order - per wheel the steer angle, the roll angle and the
     * suspension length. Server side only, zeros while the engine is off.
     */
    float[] wheelData() {
        // Three floats per wheel: steer, roll, suspension length; the client indexes by wheel * 3
        // in wheelPose.
        int count = wheelCount();
        float[] data = new float[count * 3];
        PhysicsVehicle live = vehicle();
        if (live == null) return data;
        for (int i = 0; i < count; i++) {
            data[i * 3] = live.steerAngle(i);
            data[i * 3 + 1] = live.rollAngle(i);
            data[i * 3 + 2] = live.suspensionLength(i);
        }
        return data;
    }

    /** Receives a wheel telemetry update from the server. */
    void clientWheels(float[] data, float speed, float rpm, int gear) {
        // When the wheel count changed, previous is set to the new data so blending does not mix
        // telemetry from different wheel layouts.
        this.previous = wheels.length == data.length ? wheels : data;
        this.wheels = data;
        this.speed = speed;
        this.rpm = rpm;
        this.gear = gear;
    }

    /** @return The speed readout this tick (client-refreshed) */
    public float speed() {
        return speed;
    }

    /** @return The RPM readout this tick (client-refreshed) */
    public float rpm() {
        return rpm;
    }

    /** @return The gear readout this tick (client-refreshed) */
    public int gear() {
        return gear;
    }

    /**
     * Builds a model-space wheel pose for rendering, blended between the last two ticks: the steer turns about
     * Y, the roll about X, and the wheel centre is the wheel's offset sunk by the suspension length.
     *
     * @param wheel       The wheel index
     * @param partialTick The frame's fraction of a tick
     * @param centreOut   Receives the wheel centre offset
     * @param turnOut     Receives the steer-and-roll rotation
     */
    public void wheelPose(int wheel, float partialTick, Vector3f centreOut, Quaternionf turnOut) {
        float[] w = settings.wheels().get(wheel);
        float steer = 0, roll = 0;
        // Without telemetry the wheel sits at full suspension travel less 0.1.
        float suspension = settings.suspensionMaxOf(wheel) - 0.1F;
        int i = wheel * 3;
        // Telemetry shorter than this wheel's three slots leaves the rest pose, so rendering
        // before the first update or with a stale count is guarded.
        if (i + 2 < wheels.length) {
            steer = previous[i] + (wheels[i] - previous[i]) * partialTick;
            // take the shortest way round between the two roll angles
            float turn = wheels[i + 1] - previous[i + 1];
            // Wraps the roll delta into -pi..pi: going from 6.2 to 0.1 turns by about +0.18
            // instead of spinning back almost a full turn.
            turn -= 6.2831855F * Math.round(turn / 6.283185307179586);
            roll = previous[i + 1] + turn * partialTick;
            suspension = previous[i + 2] + (wheels[i + 2] - previous[i + 2]) * partialTick;
        }
        centreOut.set(w[0], w[1] - suspension, w[2]);
        // Steer is applied first, then roll about the steered X axis, so a turned wheel rolls in
        // its own plane.
        turnOut.rotationY(steer).rotateX(roll);
    }

    /** Writes everything the client needs to draw the seat and the wheels, in fixed wire order. */
    void writeSpawn(FriendlyByteBuf buf) {
        buf.writeFloat(seat.x);
        buf.writeFloat(seat.y);
        buf.writeFloat(seat.z);
        buf.m_130130_(Block.m_49956_(wheelState));
        float[] values = settings.toArray();
        buf.m_130130_(values.length);
        for (float value : values) buf.writeFloat(value);
        List<VehicleSettings.Wheel> list = settings.wheelSpecs();
        buf.m_130130_(list.size());
        // Each wheel spec is written without its own length; readSpawn assumes 16 floats per
        // wheel, so Wheel.toArray must stay 16 long.
        for (VehicleSettings.Wheel w : list)
            for (float value : w.toArray()) buf.writeFloat(value);
        buf.writeBoolean(boat != null);
        if (boat != null) {
            float[] hull = boat.toArray();
            buf.m_130130_(hull.length);
            for (float value : hull) buf.writeFloat(value);
        }
        buf.writeBoolean(helicopter != null);
        if (helicopter != null) {
            float[] rotor = helicopter.toArray();
            buf.m_130130_(rotor.length);
            for (float value : rotor) buf.writeFloat(value);
        }
        buf.writeBoolean(plane != null);
        if (plane != null) {
            float[] wings = plane.toArray();
            buf.m_130130_(wings.length);
            for (float value : wings) buf.writeFloat(value);
        }
        buf.writeBoolean(rocket != null);
        if (rocket != null) {
            float[] motor = rocket.toArray();
            buf.m_130130_(motor.length);
            for (float value : motor) buf.writeFloat(value);
        }
        buf.writeBoolean(hover != null);
        if (hover != null) {
            float[] drive = hover.toArray();
            buf.m_130130_(drive.length);
            for (float value : drive) buf.writeFloat(value);
        }
    }

    /** Reads a vehicle back in the {@link #writeSpawn} wire order. */
    static GroupVehicle readSpawn(FriendlyByteBuf buf) {
        float seatX = buf.readFloat(), seatY = buf.readFloat(), seatZ = buf.readFloat();
        BlockState wheel = Block.m_49803_(buf.m_130242_());
        // Every length read from the wire is capped at 256, so a bad count cannot allocate a huge
        // array; an oversized array is then read short.
        float[] values = new float[Math.min(buf.m_130242_(), 256)];
        for (int i = 0; i < values.length; i++) values[i] = buf.readFloat();
        VehicleSettings settings = new VehicleSettings().readArray(values);
        for (int wheels = Math.min(buf.m_130242_(), 256), i = 0; i < wheels; i++) {
            // Fixed at 16 to match the per-wheel layout in writeSpawn and save.
            float[] spec = new float[16];
            for (int k = 0; k < spec.length; k++) spec[k] = buf.readFloat();
            settings.addWheel(spec);
        }
        GroupVehicle vehicle = new GroupVehicle(settings, seatX, seatY, seatZ);
        vehicle.wheelState = wheel;
        if (buf.readBoolean()) {
            float[] hull = new float[Math.min(buf.m_130242_(), 256)];
            for (int i = 0; i < hull.length; i++) hull[i] = buf.readFloat();
            vehicle.boat = new BoatSettings().readArray(hull);
        }
        if (buf.readBoolean()) {
            float[] rotor = new float[Math.min(buf.m_130242_(), 256)];
            for (int i = 0; i < rotor.length; i++) rotor[i] = buf.readFloat();
            vehicle.helicopter = new HelicopterSettings().readArray(rotor);
        }
        if (buf.readBoolean()) {
            float[] wings = new float[Math.min(buf.m_130242_(), 256)];
            for (int i = 0; i < wings.length; i++) wings[i] = buf.readFloat();
            vehicle.plane = new PlaneSettings().readArray(wings);
        }
        if (buf.readBoolean()) {
            float[] motor = new float[Math.min(buf.m_130242_(), 256)];
            for (int i = 0; i < motor.length; i++) motor[i] = buf.readFloat();
            vehicle.rocket = new RocketSettings().readArray(motor);
        }
        if (buf.readBoolean()) {
            float[] drive = new float[Math.min(buf.m_130242_(), 256)];
            for (int i = 0; i < drive.length; i++) drive[i] = buf.readFloat();
            vehicle.hover = new HoverSettings().readArray(drive);
        }
        return vehicle;
    }

    /** Writes the vehicle for persistence - tunings as raw float bits, the seat as double bits. */
    CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128385_("Settings", floatBits(settings.toArray()));
        tag.m_128385_("Gears", floatBits(settings.gearRatios));
        tag.m_128385_("ReverseGears", floatBits(settings.reverseGearRatios));
        List<VehicleSettings.Wheel> specs = settings.wheelSpecs();
        float[] all = new float[specs.size() * 16];
        for (int i = 0; i < specs.size(); i++)
            System.arraycopy(specs.get(i).toArray(), 0, all, i * 16, 16);
        // Stored under Wheels2 so the older double-bits Wheels tag stays readable by the legacy
        // loader.
        tag.m_128385_("Wheels2", floatBits(all));
        tag.m_128388_("Seat", GroupJoints.bits(seat.x, seat.y, seat.z));
        tag.m_128359_("WheelBlock", BuiltInRegistries.f_256975_.m_7981_(wheelState.m_60734_()).toString());
        // Ballast is written only when positive, so a cleared load leaves no tag and loads back as
        // none.
        if (ballast > 0) tag.m_128385_("Ballast", floatBits(new float[]{
                ballast, ballastMin.x, ballastMin.y, ballastMin.z, ballastMax.x, ballastMax.y, ballastMax.z}));
        if (boat != null) tag.m_128385_("Boat", floatBits(boat.toArray()));
        if (helicopter != null) tag.m_128385_("Helicopter", floatBits(helicopter.toArray()));
        if (plane != null) tag.m_128385_("Plane", floatBits(plane.toArray()));
        if (rocket != null) {
            tag.m_128385_("Rocket", floatBits(rocket.toArray()));
            tag.m_128350_("RocketFuel", savedFuel);
        }
        if (hover != null) tag.m_128385_("Hover", floatBits(hover.toArray()));
        PhysicsVehicle live = vehicle();
        // only a manual gearbox keeps its gear across a reload
        if (settings.manualGearbox) tag.m_128405_("Gear", live != null ? live.gear() : savedGear);
        return tag;
    }

    /** Reads a saved vehicle, or null when it has neither wheels nor any other drive. */
    static GroupVehicle load(CompoundTag tag) {
        // A Settings tag marks the float-bits layout; without it the older double-bits layout is
        // read.
        VehicleSettings s = tag.m_128441_("Settings") ? loadSettings(tag) : loadLegacySettings(tag);
        BoatSettings boat = tag.m_128441_("Boat")
                ? new BoatSettings().readArray(bitsFloat(tag.m_128465_("Boat"))) : null;
        HelicopterSettings helicopter = tag.m_128441_("Helicopter")
                ? new HelicopterSettings().readArray(bitsFloat(tag.m_128465_("Helicopter"))) : null;
        PlaneSettings plane = tag.m_128441_("Plane")
                ? new PlaneSettings().readArray(bitsFloat(tag.m_128465_("Plane"))) : null;
        RocketSettings rocket = tag.m_128441_("Rocket")
                ? new RocketSettings().readArray(bitsFloat(tag.m_128465_("Rocket"))) : null;
        HoverSettings hover = tag.m_128441_("Hover")
                ? new HoverSettings().readArray(bitsFloat(tag.m_128465_("Hover"))) : null;
        // Nothing drivable means no vehicle: no wheels and no other drive returns null, as does
        // legacy data with too few wheel values.
        if (s == null || s.wheelCount() == 0 && boat == null && helicopter == null && plane == null
                && rocket == null && hover == null) return null;
        double[] seat = GroupJoints.numbers(tag.m_128467_("Seat"), 3);
        GroupVehicle vehicle = new GroupVehicle(s, (float) seat[0], (float) seat[1], (float) seat[2]);
        vehicle.boat = boat;
        vehicle.helicopter = helicopter;
        vehicle.plane = plane;
        vehicle.rocket = rocket;
        vehicle.hover = hover;
        if (tag.m_128441_("RocketFuel")) vehicle.savedFuel = tag.m_128457_("RocketFuel");
        // A missing block id falls back to air; an unparsable one gives null and keeps the default
        // air.
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128441_("WheelBlock") ? tag.m_128461_("WheelBlock") : "minecraft:air");
        if (id != null) vehicle.wheelState = BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
        // A missing Ballast tag reads as an empty array, so the length check skips it; fewer than
        // seven values are ignored too.
        float[] ballast = bitsFloat(tag.m_128465_("Ballast"));
        if (ballast.length >= 7)
            vehicle.ballast(ballast[0], ballast[1], ballast[2], ballast[3], ballast[4], ballast[5], ballast[6]);
        if (tag.m_128441_("Gear")) vehicle.savedGear = tag.m_128451_("Gear");
        return vehicle;
    }

    /** Reads the float-bits layout of {@link #save()}. */
    private static VehicleSettings loadSettings(CompoundTag tag) {
        VehicleSettings settings = new VehicleSettings().readArray(bitsFloat(tag.m_128465_("Settings")));
        float[] gears = bitsFloat(tag.m_128465_("Gears"));
        float[] reverse = bitsFloat(tag.m_128465_("ReverseGears"));
        if (gears.length > 0) settings.gearRatios = gears;
        if (reverse.length > 0) settings.reverseGearRatios = reverse;
        float[] all = bitsFloat(tag.m_128465_("Wheels2"));
        int size = 16;
        // Only whole 16-float chunks become wheels; a trailing partial chunk is dropped.
        for (int i = 0; i + size <= all.length; i += size) {
            float[] spec = new float[size];
            System.arraycopy(all, i, spec, 0, size);
            settings.addWheel(spec);
        }
        return settings;
    }

    /** Reads the older layout, wheels and tunings packed as raw double bits in long arrays; null without wheels. */
    private static VehicleSettings loadLegacySettings(CompoundTag tag) {
        long[] wheelBits = tag.m_128467_("Wheels");
        // Fewer than four values cannot hold one wheel of x, y, z and a flag, so the data counts
        // as wheel-less.
        if (wheelBits.length < 4) return null;
        double[] wheelValues = GroupJoints.numbers(wheelBits, wheelBits.length);
        double[] tuning = GroupJoints.numbers(tag.m_128467_("Tuning"), 11);
        VehicleSettings settings = new VehicleSettings();
        long[] specBits = tag.m_128467_("WheelSpecs");
        int size = 16;
        // Full per-wheel specs win when present; otherwise wheels are rebuilt from the four-value
        // position list, the last value nonzero meaning true.
        if (specBits.length >= size) {
            for (int i = 0; i + size <= specBits.length; i += size) {
                float[] spec = new float[size];
                for (int k = 0; k < spec.length; k++) spec[k] = (float) Double.longBitsToDouble(specBits[i + k]);
                settings.addWheel(spec);
            }
        } else {
            for (int i = 0; i + 3 < wheelValues.length; i += 4)
                settings.wheel((float) wheelValues[i], (float) wheelValues[i + 1], (float) wheelValues[i + 2],
                        wheelValues[i + 3] != 0);
        }
        // The old tuning block applies only when its first value, the wheel radius, is positive;
        // otherwise the defaults stay.
        if (tuning[0] > 0) {
            settings.wheelRadius = (float) tuning[0]; settings.wheelWidth = (float) tuning[1];
            settings.suspensionMin = (float) tuning[2]; settings.suspensionMax = (float) tuning[3];
            settings.suspensionFrequency = (float) tuning[4]; settings.suspensionDamping = (float) tuning[5];
            settings.maxSteerAngle = (float) tuning[6]; settings.engineTorque = (float) tuning[7];
            settings.brakeTorque = (float) tuning[8]; settings.handBrakeTorque = (float) tuning[9];
            settings.maxRpm = (float) tuning[10];
        }
        double[] tuning2 = GroupJoints.numbers(tag.m_128467_("Tuning2"), 4);
        // The second block is keyed on index 1; index 0 is never read here.
        if (tuning2[1] > 0) {
            settings.limitedSlipRatio = (float) tuning2[1]; settings.differentialRatio = (float) tuning2[2];
            settings.steerFalloffSpeed = (float) tuning2[3];
        }
        return settings;
    }

    /**
     * Raw bits keep NaN payloads, so a stored value reads back bit for bit.
     */
    private static int[] floatBits(float[] values) {
        int[] out = new int[values.length];
        for (int i = 0; i < values.length; i++) out[i] = Float.floatToRawIntBits(values[i]);
        return out;
    }

    private static float[] bitsFloat(int[] bits) {
        float[] out = new float[bits.length];
        for (int i = 0; i < bits.length; i++) out[i] = Float.intBitsToFloat(bits[i]);
        return out;
    }
}
