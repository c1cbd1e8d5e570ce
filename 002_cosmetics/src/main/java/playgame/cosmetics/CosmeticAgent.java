/*
 * Makes a startup agent that rewrites class gkx as it loads so its d() result goes through
 * apply(). apply() swaps the skin object for one built from image files named by system
 * properties. Game classes are reached only by reflection, and the handles found are cached in
 * static fields. apply is synchronized, so those handles, the two registered textures and the
 * one-entry result cache are shared safely across calls.
 */
package playgame.cosmetics;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.ProtectionDomain;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

public final class CosmeticAgent {
	/**
	 * Internal slash-form class names, the form the transformer receives and the form ASM reads
	 * and writes.
	 */
	private static final String PLAYER = "gkx";
	private static final String ABSTRACT_PLAYER = "gku";
	private static final String SKIN_TYPE = "hfv";
	private static final String AGENT = "playgame/cosmetics/CosmeticAgent";

	private static Field localPlayer;
	private static Method getMinecraft;
	private static Method isRenderThread;
	private static Object skinTexture;
	private static Object capeTexture;
	private static Object wideModel;
	private static Object previousSkin;
	private static Object replacementSkin;
	private static boolean texturesReady;
	private static boolean failed;

	private CosmeticAgent() {
	}

	public static void premain(String agentArgs, Instrumentation instrumentation) {
		instrumentation.addTransformer(new ClassFileTransformer() {
			@Override
			public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
					ProtectionDomain domain, byte[] classData) {
				// Returning null from a transformer keeps the class bytes unchanged, so every
				// other class loads as is.
				if (!PLAYER.equals(className)) {
					return null;
				}
				try {
					return transformPlayer(classData);
				} catch (RuntimeException exception) {
					return null;
				}
			}
		});
	}

	// Adds an override of the skin getter that passes the inherited result through apply().
	static byte[] transformPlayer(byte[] classData) {
		var reader = new ClassReader(classData);
		// The generated method calls gku.d with invokespecial, so it is only valid when gku is the
		// direct superclass.
		if (!PLAYER.equals(reader.getClassName()) || !ABSTRACT_PLAYER.equals(reader.getSuperName())) {
			return null;
		}
		// Flags 0 compute neither maxima nor frames, so visitMaxs is given by hand. The stack
		// peaks at two (skin, this) and the only local is this. The body has no branches, so no
		// frame is needed.
		var writer = new ClassWriter(reader, 0);
		var descriptor = "()L" + SKIN_TYPE + ";";
		// A one-element array lets the anonymous visitor record a flag that the enclosing method
		// can read afterwards.
		var overridden = new boolean[] { false };
		reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public MethodVisitor visitMethod(int access, String name, String methodDescriptor, String signature,
					String[] exceptions) {
				if (name.equals("d") && methodDescriptor.equals(descriptor)) {
					overridden[0] = true;
				}
				return super.visitMethod(access, name, methodDescriptor, signature, exceptions);
			}

			@Override
			public void visitEnd() {
				if (!overridden[0]) {
					var method = super.visitMethod(Opcodes.ACC_PUBLIC, "d", descriptor, null, null);
					method.visitCode();
					method.visitVarInsn(Opcodes.ALOAD, 0);
					method.visitMethodInsn(Opcodes.INVOKESPECIAL, ABSTRACT_PLAYER, "d", descriptor, false);
					method.visitVarInsn(Opcodes.ALOAD, 0);
					method.visitMethodInsn(Opcodes.INVOKESTATIC, AGENT, "apply",
						"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
					method.visitTypeInsn(Opcodes.CHECKCAST, SKIN_TYPE);
					method.visitInsn(Opcodes.ARETURN);
					method.visitMaxs(2, 1);
					method.visitEnd();
				}
				super.visitEnd();
			}
		}, 0);
		// If gkx already declares d itself, nothing is added and null keeps the original bytes.
		return overridden[0] ? null : writer.toByteArray();
	}

	// Replaces the local player's skin with the configured textures; any failure disables it for good.
	public static synchronized Object apply(Object skin, Object player) {
		// failed is never reset, so one error disables replacement until the process restarts.
		if (skin == null || failed) {
			return skin;
		}
		try {
			// Classes are resolved through the skin's own loader with initialization off, because
			// the agent cannot name them directly.
			var loader = skin.getClass().getClassLoader();
			if (getMinecraft == null) {
				var minecraft = load(loader, "flk");
				getMinecraft = minecraft.getMethod("Q");
				localPlayer = minecraft.getField("t");
				isRenderThread = load(loader, "com.mojang.blaze3d.systems.RenderSystem")
						.getMethod("isOnRenderThread");
			}
			// Off the render thread the skin is returned untouched; texture registration then only
			// ever happens on that thread.
			if (!Boolean.TRUE.equals(isRenderThread.invoke(null))) {
				return skin;
			}
			var minecraft = getMinecraft.invoke(null);
			// Reference comparison: only the instance held in field t gets a replacement.
			if (minecraft == null || localPlayer.get(minecraft) != player) {
				return skin;
			}
			// Registration is tried once. If neither property is set, both textures stay null and
			// every later call returns the original skin.
			if (!texturesReady) {
				skinTexture = register(loader, minecraft, "skin");
				capeTexture = register(loader, minecraft, "cape");
				if (skinTexture != null) {
					wideModel = load(loader, "hfv$a").getField("b").get(null);
				}
				texturesReady = true;
			}
			if (skinTexture == null && capeTexture == null) {
				return skin;
			}
			// One-entry cache: while d keeps returning an equal skin, the same replacement is
			// reused rather than rebuilt.
			if (skin.equals(previousSkin)) {
				return replacementSkin;
			}
			var skinType = skin.getClass();
			var identifierType = load(loader, "akv");
			var modelType = load(loader, "hfv$a");
			var constructor = skinType.getConstructor(identifierType, String.class, identifierType, identifierType,
					modelType, boolean.class);
			// With a custom skin, the first slot gets the new texture, the second gets null and
			// the model gets wideModel. Otherwise a, b and e are copied. The cape slot follows
			// capeTexture the same way, and d and f are always copied.
			replacementSkin = constructor.newInstance(
					skinTexture == null ? skinType.getMethod("a").invoke(skin) : skinTexture,
					skinTexture == null ? skinType.getMethod("b").invoke(skin) : null,
					capeTexture == null ? skinType.getMethod("c").invoke(skin) : capeTexture,
					skinType.getMethod("d").invoke(skin),
					skinTexture == null ? skinType.getMethod("e").invoke(skin) : wideModel,
					skinType.getMethod("f").invoke(skin));
			previousSkin = skin;
			return replacementSkin;
		} catch (Exception | LinkageError exception) {
			failed = true;
			System.err.println("Play-Game cosmetics are unavailable for this client.");
			return skin;
		}
	}

	// Loads the image named by the system property and registers it as a texture; null when unset.
	private static Object register(ClassLoader loader, Object minecraft, String suffix) throws Exception {
		// For example, suffix "cape" reads the property playgame.cosmetics.cape.
		var file = System.getProperty("playgame.cosmetics." + suffix);
		if (file == null || file.isEmpty()) {
			return null;
		}
		var identifierType = load(loader, "akv");
		// The identifier uses namespace "playgame" and the suffix as its path, so the skin and
		// cape never collide.
		var identifier = identifierType.getMethod("a", String.class, String.class).invoke(null, "playgame", suffix);
		var imageType = load(loader, "fev");
		var manager = minecraft.getClass().getMethod("aa").invoke(minecraft);
		var register = manager.getClass().getMethod("a", identifierType, load(loader, "hee"));
		try (var input = Files.newInputStream(Path.of(file))) {
			var image = imageType.getMethod("a", InputStream.class).invoke(null, input);
			AutoCloseable texture = null;
			var registered = false;
			// After register succeeds nothing is closed here. On failure the texture is closed if
			// it was built, otherwise the image is. The file stream is always closed.
			try {
				texture = (AutoCloseable) load(loader, "heg").getConstructor(imageType).newInstance(image);
				register.invoke(manager, identifier, texture);
				registered = true;
			} finally {
				if (!registered) {
					if (texture == null) {
						((AutoCloseable) image).close();
					} else {
						texture.close();
					}
				}
			}
		}
		return identifier;
	}

	private static Class<?> load(ClassLoader loader, String name) throws ClassNotFoundException {
		return Class.forName(name, false, loader);
	}
}
