// Stand-in for Minecraft's CommandBuildContext: only passed through to argument types; `new CommandBuildContext() {}` will do.
package net.minecraft.commands;

public interface CommandBuildContext {
}
