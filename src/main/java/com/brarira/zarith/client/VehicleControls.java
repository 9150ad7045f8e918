/*
 * Each client tick drains gear-shift presses first, then checks that the local player is the
 * controlling passenger of a block group that has a vehicle. While driving, the held keys are
 * packed into one small integer, and input goes to the server only when that integer, the shift
 * count or the ridden group's id differs from the last send. The static fields sent, sentGroup and
 * seatedTicks carry this between ticks and are reset whenever the player is not driving. After a
 * seated delay, dashboard text is built from the vehicle's kind and passed to the client GUI every
 * other tick.
 */
package com.brarira.zarith.client;

import com.mojang.blaze3d.platform.InputConstants;
import com.brarira.zarith.group.BlockGroupEntity;
import com.brarira.zarith.group.GroupVehicle;
import com.brarira.zarith.network.ZarithNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.lwjgl.glfw.GLFW;

/** The vehicle input keys sent to the server and the dashboard, sampled once per client tick. */
public final class VehicleControls {

    /** Gear up. */
    public static final KeyMapping SHIFT_UP = new KeyMapping("key.zarith.shift_up",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_R, "key.categories.movement");

    /** Gear down; held, it also lowers. */
    public static final KeyMapping SHIFT_DOWN = new KeyMapping("key.zarith.shift_down",
            InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_V, "key.categories.movement");

    /** Ticks seated before the dashboard appears. */
    private static final int DASHBOARD_AFTER = 60;

    /** Ticks between dashboard refreshes. */
    private static final int DASHBOARD_EVERY = 2;

    private VehicleControls() {}

    /**
     * Last packed key state sent; the Integer.MIN_VALUE default never equals a packed value, whose
     * range is 0 to 95, so it forces a send.
     */
    private static int sent = Integer.MIN_VALUE;
    private static int sentGroup = -1;
    /**
     * Counts ticks driven without a break; it restarts at zero each time the player stops driving.
     */
    private static int seatedTicks;

    static void tick(Minecraft mc) {
        LocalPlayer player = mc.f_91074_;
        // Gear shifts are edges: drained here every tick so none piles up while not driving.
        int shifts = 0;
        while (SHIFT_UP.m_90859_()) shifts++;
        while (SHIFT_DOWN.m_90859_()) shifts--;
        if (player == null || !(player.m_20202_() instanceof BlockGroupEntity group)
                || group.vehicle() == null || group.m_146895_() != player) {
            // Setting this to MIN_VALUE makes the next driving tick send even if the keys look
            // unchanged.
            sent = Integer.MIN_VALUE; // re-send the moment we sit down again
            seatedTicks = 0;
            return;
        }
        int accelerate = (mc.f_91066_.f_92085_.m_90857_() ? 1 : 0)
                - (mc.f_91066_.f_92087_.m_90857_() ? 1 : 0);
        int right = (mc.f_91066_.f_92088_.m_90857_() ? 1 : 0)
                - (mc.f_91066_.f_92086_.m_90857_() ? 1 : 0);
        boolean handBrake = mc.f_91066_.f_92089_.m_90857_();
        // Jump lifts as well as braking; held gear-down lowers.
        int lift = (handBrake ? 1 : 0) - (SHIFT_DOWN.m_90857_() ? 1 : 0);
        // Each axis is shifted from -1..1 to 0..2 before packing. Example: forward with no
        // steering, no brake and no lift gives 2 | 4 | 0 | 32 = 38.
        int keys = (accelerate + 1) | ((right + 1) << 2) | (handBrake ? 16 : 0)
                | ((lift + 1) << 5);
        // Sent only when the keys, a shift or the vehicle changed.
        if (keys != sent || shifts != 0 || group.m_19879_() != sentGroup) {
            ZarithNetwork.sendVehicleInput(group, accelerate, right, handBrake, lift, shifts);
            sent = keys;
            sentGroup = group.m_19879_();
        }

        // With DASHBOARD_AFTER at 60 and DASHBOARD_EVERY at 2, the first update comes on tick 60
        // and repeats on every even tick after it.
        if (++seatedTicks >= DASHBOARD_AFTER && seatedTicks % DASHBOARD_EVERY == 0) {
            mc.f_91065_.m_93063_(dashboard(group.vehicle()), false);
        }
    }

    /**
     * The checks run in a fixed order: helicopter, plane, rocket, hover, then a boat when there
     * are no wheels, and otherwise a geared vehicle. The speed magnitude is scaled by 3.6 and
     * rounded.
     */
    private static Component dashboard(GroupVehicle vehicle) {
        if (vehicle.helicopter != null) {
            return Component.m_237110_("hud.zarith.helicopter",
                    Math.round(Math.abs(vehicle.speed()) * 3.6F), vehicle.gear(),
                    Math.round(vehicle.rpm()));
        }
        if (vehicle.plane != null) {
            return Component.m_237110_("hud.zarith.plane",
                    Math.round(Math.abs(vehicle.speed()) * 3.6F), Math.round(vehicle.rpm()),
                    vehicle.gear());
        }
        if (vehicle.rocket != null) {
            return Component.m_237110_("hud.zarith.rocket",
                    Math.round(Math.abs(vehicle.speed()) * 3.6F), Math.round(vehicle.rpm()),
                    vehicle.gear());
        }
        if (vehicle.hover != null) {
            return Component.m_237110_("hud.zarith.hover",
                    Math.round(Math.abs(vehicle.speed()) * 3.6F), vehicle.gear());
        }
        if (vehicle.wheelCount() == 0) {
            return Component.m_237110_("hud.zarith.boat",
                    Math.round(Math.abs(vehicle.speed()) * 3.6F), Math.round(vehicle.rpm()));
        }
        int gear = vehicle.gear();
        // Gear 0 shows "N", -1 shows "R", -2 shows "R2", and positive gears show their number.
        String shown = gear == 0 ? "N" : gear == -1 ? "R" : gear < 0 ? "R" + -gear : Integer.toString(gear);
        // Automatic gearboxes prefix forward gears only, so gear 3 shows "D 3" while reverse and
        // neutral stay bare.
        String mode = vehicle.settings.manualGearbox ? "" : "D ";
        return Component.m_237110_("hud.zarith.vehicle",
                Math.round(Math.abs(vehicle.speed()) * 3.6F),
                gear > 0 ? mode + shown : shown,
                Math.round(vehicle.rpm()));
    }
}
