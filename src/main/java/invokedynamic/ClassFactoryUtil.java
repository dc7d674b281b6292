/*
 * Bytecode helpers for the typed factories. They share putParameters, putParameter and the boxing
 * of results with ClassGeneratorUtil; the typed result is the primitive's wrapper or the type
 * itself, so the boxed value already has the type that getReturnType names.
 */
package invokedynamic;

import org.objectweb.asm_4_0.MethodVisitor;
import org.objectweb.asm_4_0.Type;

public class ClassFactoryUtil extends ClassGeneratorUtil {

	// int gives Ljava/lang/Integer;, void Ljava/lang/Void;, int[] [I.
	public static String getReturnType(Class<?> type) {
		return Type.getDescriptor(wrap(type));
	}

	public static void castReturnType(MethodVisitor mv, Class<?> type, String rtype) {
		castReturnType(mv, type);
	}
}
