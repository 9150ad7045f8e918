// Stand-in for the mod loader's Mixin start: boots Mixin with zarith.mixins.json and applies it as classes load.
package com.brarira.stubs.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public class MixinAgent {
	public static void premain(String args, Instrumentation inst) throws Exception {
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		Mixins.addConfiguration("zarith.mixins.json");
		MixinExtrasBootstrap.init();
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		inst.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
				if (className == null || loader == null) return null;
				try {
					String name = className.replace('/', '.');
					byte[] out = AgentService.transformer.transformClassBytes(name, name, bytes);
					return out == bytes ? null : out;
				} catch (Throwable t) {
					System.err.println("Mixin failed on " + className);
					t.printStackTrace();
					return null;
				}
			}
		});
	}
}
