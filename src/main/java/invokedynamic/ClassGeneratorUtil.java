/*
 * Bytecode helpers for the generated bodies. Values come from local slot 2 (the arguments array
 * of invoke, or the value of setProperty) and are cast to a reference type or unboxed from the
 * primitive's wrapper, so a value of another type throws ClassCastException. Results go back as
 * a reference: a primitive boxed, void as null.
 */
package invokedynamic;

import java.lang.invoke.MethodType;

import org.objectweb.asm_4_0.MethodVisitor;
import org.objectweb.asm_4_0.Opcodes;
import org.objectweb.asm_4_0.Type;

public class ClassGeneratorUtil {

	/**
	 * Pushes arguments[i] for each parameter in order, cast or unboxed to its type; the arguments
	 * are always read from the array.
	 */
	public static void putParameters(boolean useArray, MethodVisitor mv, Class<?>[] types) {
		for (int i = 0; i < types.length; i++) {
			mv.visitVarInsn(Opcodes.ALOAD, 2);
			mv.visitLdcInsn(i);
			mv.visitInsn(Opcodes.AALOAD);
			castTo(mv, types[i]);
		}
	}

	public static void putParameter(MethodVisitor mv, Class<?> type) {
		mv.visitVarInsn(Opcodes.ALOAD, 2);
		castTo(mv, type);
	}

	public static void castReturnType(MethodVisitor mv, Class<?> type) {
		if (type == Void.TYPE)
			mv.visitInsn(Opcodes.ACONST_NULL);
		else if (type.isPrimitive())
			mv.visitMethodInsn(Opcodes.INVOKESTATIC, Type.getInternalName(wrap(type)),
					"valueOf", "(" + Type.getDescriptor(type) + ")" + Type.getDescriptor(wrap(type)));
	}

	private static void castTo(MethodVisitor mv, Class<?> type) {
		if (type.isPrimitive()) {
			mv.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(wrap(type)));
			mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, Type.getInternalName(wrap(type)),
					type.getName() + "Value", "()" + Type.getDescriptor(type));
		} else
			mv.visitTypeInsn(Opcodes.CHECKCAST, Type.getInternalName(type));
	}

	// int gives Integer, void Void; a reference type stays itself.
	static Class<?> wrap(Class<?> type) {
		return MethodType.methodType(type).wrap().returnType();
	}
}
