/*
 * Rewrites every ARETURN in a method so the returned reference, together with local 0, goes
 * through CosmeticAgent.apply and is cast back to hfv.
 */
package playgame.cosmetics;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

class CosmeticMethodVisitor extends MethodVisitor {
	final ClassVisitor outer;

	CosmeticMethodVisitor(ClassVisitor outer, int api, MethodVisitor methodVisitor) {
		super(api, methodVisitor);
		this.outer = outer;
	}

	// Passes every returned object through CosmeticAgent.apply before returning it.
	@Override
	public void visitInsn(int opcode) {
		if (opcode == Opcodes.ARETURN) {
			// The stack then holds the result and local 0, which apply consumes.
			super.visitVarInsn(Opcodes.ALOAD, 0);
			super.visitMethodInsn(Opcodes.INVOKESTATIC, "playgame/cosmetics/CosmeticAgent", "apply",
				"(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
			super.visitTypeInsn(Opcodes.CHECKCAST, "hfv");
		}
		super.visitInsn(opcode);
	}
}
