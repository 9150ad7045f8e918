/*
 * Encodes and decodes the mod's custom packets as byte arrays, each beginning with a one-byte type
 * code. Client-side send methods pass their bytes to toServer, and onServer dispatches them to
 * Grabs or to BlockGroupEntity actions. Server-side methods use toPlayer or toTracking, and
 * onClient dispatches what arrives to ArrowPins or to group client updates. The three senders drop
 * data, and clientLevel yields null, until the platform layer installs real ones. Each reader must
 * consume fields in exactly the order its writer produced them.
 */
package com.brarira.zarith.network;

import com.brarira.zarith.Zarith;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.physics.ArrowPins;
import com.brarira.zarith.physics.Grabs;

import io.netty.buffer.Unpooled;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

public final class ZarithNetwork {

    public static final ResourceLocation CHANNEL = Zarith.id("main");

    /**
     * Client-to-server type codes; their numbers overlap with the codes on the next two lines, and
     * only the direction decides which switch reads them.
     */
    private static final int DROP = 0, THROW = 1, MINE = 2, PUSH = 3, LAND = 4, USE = 5, PUT_OUT = 6, VEHICLE_INPUT = 7;
    private static final int DRAG_MODE = 0, PIN = 1, UNPIN = 2;
    /**
     * These continue the numbering after PIN and UNPIN, so every code handled in onClient is
     * distinct.
     */
    private static final int GROUP_SPAWN = 3, GROUP_POSE = 4, GROUP_REMOVED = 5, GROUP_STATE = 6, GROUP_FIRES = 7, GROUP_WHEELS = 8;
    /**
     * broadcast compares against the square of this, 25600.
     */
    private static final double PIN_RANGE = 160.0;

    /**
     * Set by onClient when a DRAG_MODE packet arrives; volatile makes that write visible to reads
     * on other threads.
     */
    public static volatile boolean clientDragMode;

    /**
     * Each default discards its data until setClientSender, setServerSender or setTrackingSender
     * replaces it.
     */
    private static Consumer<byte[]> toServer = data -> {};
    private static BiConsumer<ServerPlayer, byte[]> toPlayer = (player, data) -> {};
    private static BiConsumer<Entity, byte[]> toTracking = (entity, data) -> {};

    /**
     * Used only by group(); while it returns null, every group packet reaching onClient is
     * ignored.
     */
    public static Supplier<Level> clientLevel = () -> null;

    private ZarithNetwork() {}

    public static void setServerSender(BiConsumer<ServerPlayer, byte[]> sender) { toPlayer = sender; }
    public static void setClientSender(Consumer<byte[]> sender) { toServer = sender; }
    public static void setTrackingSender(BiConsumer<Entity, byte[]> sender) { toTracking = sender; }

    /**
     * Returns a growable buffer whose first byte is the type code that onServer and onClient
     * switch on.
     */
    private static FriendlyByteBuf buffer(int type) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(type);
        return buf;
    }

    /**
     * Copies only the bytes between the reader and writer index, so the array holds exactly what
     * was written after the type byte and its fields.
     */
    private static byte[] bytes(FriendlyByteBuf buf) {
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        return data;
    }

    public static void sendDrop() { toServer.accept(bytes(buffer(DROP))); }
    public static void sendThrow() { toServer.accept(bytes(buffer(THROW))); }

    /**
     * The group's m_19879_ value and then the cell are written in the order the MINE branch of
     * onServer reads them back with m_130242_.
     */
    public static void sendMine(Entity group, int cell) {
        FriendlyByteBuf buf = buffer(MINE);
        buf.m_130130_(group.m_19879_());
        buf.m_130130_(cell);
        toServer.accept(bytes(buf));
    }

    public static void sendUse(Entity group, int cell, InteractionHand hand) {
        FriendlyByteBuf buf = buffer(USE);
        buf.m_130130_(group.m_19879_());
        buf.m_130130_(cell);
        // The hand travels as one boolean: true for OFF_HAND and false otherwise, which the USE
        // reader maps back to MAIN_HAND.
        buf.writeBoolean(hand == InteractionHand.OFF_HAND);
        toServer.accept(bytes(buf));
    }


    public static void sendPutOut(Entity group, long spot) {
        FriendlyByteBuf buf = buffer(PUT_OUT);
        buf.m_130130_(group.m_19879_());
        buf.writeLong(spot);
        toServer.accept(bytes(buf));
    }

    /**
     * Goes to one player; writeSpawnData appends the group's own fields after the m_19879_ value,
     * and readSpawnData must consume them on the client.
     */
    public static void sendGroupSpawn(ServerPlayer player, BlockGroupEntity group) {
        FriendlyByteBuf buf = buffer(GROUP_SPAWN);
        buf.m_130130_(group.m_19879_());
        group.writeSpawnData(buf);
        toPlayer.accept(player, bytes(buf));
    }

    /**
     * Layout is the m_19879_ value, then time through m_130103_, three doubles for origin, the
     * quaternion as x, y, z, w floats, and the solid flag; the GROUP_POSE reader rebuilds the
     * Quaternionf in the same x, y, z, w order.
     */
    public static void sendGroupPose(BlockGroupEntity group, long time, Vector3d origin, Quaternionf rotation, boolean solid) {
        FriendlyByteBuf buf = buffer(GROUP_POSE);
        buf.m_130130_(group.m_19879_());
        buf.m_130103_(time);
        buf.writeDouble(origin.x);
        buf.writeDouble(origin.y);
        buf.writeDouble(origin.z);
        buf.writeFloat(rotation.x);
        buf.writeFloat(rotation.y);
        buf.writeFloat(rotation.z);
        buf.writeFloat(rotation.w);
        buf.writeBoolean(solid);
        toTracking.accept(group, bytes(buf));
    }

    public static void sendGroupRemoved(BlockGroupEntity group, int[] cells) {
        FriendlyByteBuf buf = buffer(GROUP_REMOVED);
        buf.m_130130_(group.m_19879_());
        buf.m_130089_(cells);
        toTracking.accept(group, bytes(buf));
    }

    public static void sendGroupState(BlockGroupEntity group, int cell, int state) {
        FriendlyByteBuf buf = buffer(GROUP_STATE);
        buf.m_130130_(group.m_19879_());
        buf.m_130130_(cell);
        buf.m_130130_(state);
        toTracking.accept(group, bytes(buf));
    }

    public static void sendGroupFires(BlockGroupEntity group, long[] spots) {
        FriendlyByteBuf buf = buffer(GROUP_FIRES);
        buf.m_130130_(group.m_19879_());
        buf.m_130091_(spots);
        toTracking.accept(group, bytes(buf));
    }

    // Speed, rpm and wheel values are sent as clamped fixed-point shorts:
    // speed in steps of 0.01, wheel values in steps of 0.0001.
    public static void sendGroupWheels(BlockGroupEntity group, float[] wheels, float speed, float rpm, int gear) {
        FriendlyByteBuf buf = buffer(GROUP_WHEELS);
        buf.m_130130_(group.m_19879_());
        // For example, speed 12.345 becomes 1234.5, rounds to 1235 and decodes as 12.35; speed 400
        // gives 40000, which clamps to 32767 and decodes as 327.67.
        buf.writeShort(toShort(speed * 100f));
        // rpm is only rounded, with no scaling, so anything outside -32768 to 32767 is clamped.
        buf.writeShort(toShort(rpm));
        // Gear is clamped to the signed byte range so the client's readByte returns the same
        // value.
        buf.writeByte(Math.max(-128, Math.min(127, gear)));
        // The count precedes the values, and onClient reads at most 256 of them.
        buf.m_130130_(wheels.length);
        for (int i = 0; i < wheels.length; i++) {
            float v = wheels[i];
            // every third value starting at index 1 is wrapped into [-pi, pi] so it fits the short range
            if (i % 3 == 1) v = (float)Math.IEEEremainder(v, 2 * Math.PI);
            buf.writeShort(toShort(v * 10000f));
        }
        toTracking.accept(group, bytes(buf));
    }

    private static short toShort(float v) {
        // Non-finite input becomes 0 before rounding, and the rounded int is clamped before the
        // cast so it cannot wrap around; 40000 gives 32767 instead of a negative number.
        return (short)Math.max(-32768, Math.min(32767, Math.round(Float.isFinite(v) ? v : 0)));
    }

    public static void sendVehicleInput(Entity group, int accelerate, int right, boolean handBrake, int lift, int shifts) {
        FriendlyByteBuf buf = buffer(VEHICLE_INPUT);
        buf.m_130130_(group.m_19879_());
        // accelerate, right and lift are written with writeByte and no clamping, so only their low
        // eight bits arrive, and the server's readByte sign-extends them.
        buf.writeByte(accelerate);
        buf.writeByte(right);
        buf.writeBoolean(handBrake);
        buf.writeByte(lift);
        buf.writeByte(Math.max(-8, Math.min(8, shifts))); // at most eight gear shifts per packet
        toServer.accept(bytes(buf));
    }

    public static void sendPush(Entity block, float dx, float dz) {
        FriendlyByteBuf buf = buffer(PUSH);
        buf.m_130130_(block.m_19879_());
        buf.writeFloat(dx);
        buf.writeFloat(dz);
        toServer.accept(bytes(buf));
    }

    public static void sendLand(Entity block, float speed) {
        FriendlyByteBuf buf = buffer(LAND);
        buf.m_130130_(block.m_19879_());
        buf.writeFloat(speed);
        toServer.accept(bytes(buf));
    }

    public static void sendDragMode(ServerPlayer player, boolean on) {
        FriendlyByteBuf buf = buffer(DRAG_MODE);
        buf.writeBoolean(on);
        toPlayer.accept(player, bytes(buf));
    }

    /**
     * This overload and the next one share the payload built by pin: this one sends to each player
     * that passes the broadcast range test, the other to one given player.
     */
    public static void sendPin(ServerLevel level, Entity block, int arrow, Vector3f local, Vector3f dir) {
        broadcast(level, block, pin(block, arrow, local, dir));
    }

    public static void sendPin(ServerPlayer player, Entity block, int arrow, Vector3f local, Vector3f dir) {
        toPlayer.accept(player, pin(block, arrow, local, dir));
    }

    private static byte[] pin(Entity block, int arrow, Vector3f local, Vector3f dir) {
        FriendlyByteBuf buf = buffer(PIN);
        // The arrow id comes before the block's m_19879_ value, the reverse of the group packets,
        // matching the order the PIN reader expects.
        buf.m_130130_(arrow);
        buf.m_130130_(block.m_19879_());
        buf.writeFloat(local.x);
        buf.writeFloat(local.y);
        buf.writeFloat(local.z);
        buf.writeFloat(dir.x);
        buf.writeFloat(dir.y);
        buf.writeFloat(dir.z);
        return bytes(buf);
    }

    public static void sendUnpin(ServerLevel level, Entity block, int arrow, Vec3 motion) {
        FriendlyByteBuf buf = buffer(UNPIN);
        buf.m_130130_(arrow);
        // The flag tells the reader whether three doubles follow; with null motion the packet ends
        // right after the flag.
        buf.writeBoolean(motion != null);
        if (motion != null) {
            buf.writeDouble(motion.f_82479_);
            buf.writeDouble(motion.f_82480_);
            buf.writeDouble(motion.f_82481_);
        }
        broadcast(level, block, bytes(buf));
    }

    /**
     * Sends the same array to each player in m_6907_ whose m_20280_ value against near is below
     * 25600, the square of PIN_RANGE.
     */
    private static void broadcast(ServerLevel level, Entity near, byte[] data) {
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(near) < PIN_RANGE * PIN_RANGE) toPlayer.accept(player, data);
        }
    }

    /**
     * Unknown type codes fall to the empty default. Each branch reads all its fields before the
     * instanceof check, so a failed lookup still consumes the whole packet.
     */
    public static void onServer(ServerPlayer player, byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        switch (buf.readByte()) {
            case DROP -> Grabs.drop(player);
            case THROW -> Grabs.throwHeld(player);
            case MINE -> {
                Entity entity = block(player, buf.m_130242_());
                int cell = buf.m_130242_();
                if (entity instanceof BlockGroupEntity group) group.mineCell(player, cell);
            }
            case PUSH -> {
                Entity entity = block(player, buf.m_130242_());
                float dx = buf.readFloat();
                float dz = buf.readFloat();
                if (entity instanceof BlockGroupEntity group) group.push(player, dx, dz);
            }
            case LAND -> {
                Entity entity = block(player, buf.m_130242_());
                float speed = buf.readFloat();
                // Non-finite speeds are dropped, and finite ones are capped at 30 before landed
                // sees them; 45.0 becomes 30.0, while NaN does nothing.
                if (entity instanceof BlockGroupEntity group && Float.isFinite(speed)) group.landed(player, Math.min(speed, 30f));
            }
            case USE -> {
                Entity entity = block(player, buf.m_130242_());
                int cell = buf.m_130242_();
                InteractionHand hand = buf.readBoolean() ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                if (entity instanceof BlockGroupEntity group) group.useOnCell(player, cell, hand);
            }
            case VEHICLE_INPUT -> {
                Entity entity = block(player, buf.m_130242_());
                int accelerate = buf.readByte();
                int right = buf.readByte();
                boolean handBrake = buf.readBoolean();
                int lift = buf.readByte();
                int shifts = buf.readByte();
                if (entity instanceof BlockGroupEntity group) group.vehicleInput(player, accelerate, right, handBrake, lift, shifts);
            }
            case PUT_OUT -> {
                Entity entity = block(player, buf.m_130242_());
                long spot = buf.readLong();
                if (entity instanceof BlockGroupEntity group) group.putOutFire(player, spot);
            }
            default -> {}
        }
    }

    /**
     * Looks the id up in the player's m_284548_ level and returns null unless the entity exists
     * and its m_20280_ value against the player is below 4096, which is 64 squared; callers treat
     * null as no target through their instanceof checks.
     */
    private static Entity block(ServerPlayer player, int id) {
        Entity entity = player.m_284548_().m_6815_(id);
        return entity != null && entity.m_20280_(player) < 64.0 * 64.0 ? entity : null;
    }

    /**
     * Returns null when clientLevel yields no level or the id does not resolve to a
     * BlockGroupEntity.
     */
    private static BlockGroupEntity group(int id) {
        Level level = clientLevel.get();
        return level != null && level.m_6815_(id) instanceof BlockGroupEntity group ? group : null;
    }

    /**
     * Group branches read every field first and then skip the update when group() returned null.
     */
    public static void onClient(byte[] data) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        switch (buf.readByte()) {
            case DRAG_MODE -> clientDragMode = buf.readBoolean();
            case PIN -> {
                int arrow = buf.m_130242_();
                int block = buf.m_130242_();
                Vector3f local = new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
                Vector3f dir = new Vector3f(buf.readFloat(), buf.readFloat(), buf.readFloat());
                ArrowPins.pin(arrow, block, local, dir);
            }
            case UNPIN -> {
                int arrow = buf.m_130242_();
                // The flag decides whether three doubles are read or release receives null,
                // mirroring sendUnpin.
                ArrowPins.release(arrow, buf.readBoolean()
                        ? new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()) : null);
            }
            case GROUP_SPAWN -> {
                BlockGroupEntity group = group(buf.m_130242_());
                if (group != null) group.readSpawnData(buf);
            }
            case GROUP_POSE -> {
                BlockGroupEntity group = group(buf.m_130242_());
                long time = buf.m_130258_();
                double x = buf.readDouble();
                double y = buf.readDouble();
                double z = buf.readDouble();
                Quaternionf rotation = new Quaternionf(buf.readFloat(), buf.readFloat(), buf.readFloat(), buf.readFloat());
                boolean solid = buf.readBoolean();
                if (group != null) group.clientApplyPose(time, x, y, z, rotation, solid);
            }
            case GROUP_REMOVED -> {
                BlockGroupEntity group = group(buf.m_130242_());
                int[] cells = buf.m_130100_();
                if (group != null) group.clientRemoveCells(cells);
            }
            case GROUP_STATE -> {
                BlockGroupEntity group = group(buf.m_130242_());
                int cell = buf.m_130242_();
                int state = buf.m_130242_();
                // The state number passes through Block.m_49803_ before it reaches clientSetState.
                if (group != null) group.clientSetState(cell, Block.m_49803_(state));
            }
            case GROUP_FIRES -> {
                BlockGroupEntity group = group(buf.m_130242_());
                long[] spots = buf.m_178381_();
                if (group != null) group.clientSetFires(spots);
            }
            case GROUP_WHEELS -> {
                BlockGroupEntity group = group(buf.m_130242_());
                // Undoes the scaling in sendGroupWheels: speed is divided by 100, wheel values by
                // 10000, and rpm is left unscaled.
                float speed = buf.readShort() / 100f;
                float rpm = buf.readShort();
                int gear = buf.readByte();
                // Capping at 256 limits the array size; a sent count of 300 yields a 256-element
                // array.
                int count = Math.min(buf.m_130242_(), 256);
                float[] wheels = new float[count];
                for (int i = 0; i < count; i++) wheels[i] = buf.readShort() / 10000f;
                if (group != null) group.clientSetWheels(wheels, speed, rpm, gear);
            }
            default -> {}
        }
    }
}
