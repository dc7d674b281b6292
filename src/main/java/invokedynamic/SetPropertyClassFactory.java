/*
 * Builds at runtime a class that implements SetProperty for one reflected field, defines it
 * through this loader and returns an instance of it. getInstance drives the work: ASM emits a
 * no-argument constructor and a final setProperty(Object, Object). For instance fields that method
 * casts the receiver to the field's declaring class before storing. For static fields the receiver
 * is ignored. The store itself is emitted by CodeGenerator's dynamic set helpers, and the class
 * name comes from CodeGenerator.getClassName with a "_SetProperty" suffix.
 */
package invokedynamic;

import static org.objectweb.asm_4_0.Opcodes.*;

import java.lang.reflect.Field;

import org.objectweb.asm_4_0.ClassWriter;
import org.objectweb.asm_4_0.MethodVisitor;

public class SetPropertyClassFactory extends ClassLoader{

	private final Field field;
	private final boolean isStatic;
	private final String className;
	private byte[] code;

	private static final String[] interfaces = { "invokedynamic/SetProperty" };

	public SetPropertyClassFactory(Field field, Boolean isStatic) {
		this.field = field;
		this.isStatic = isStatic;
		this.className = CodeGenerator.getClassName(field.getDeclaringClass().getName(), field.getName(),
				"_SetProperty");

	}

	public SetProperty getInstance() throws Throwable {
		code = generateClass();
		// defineClass takes the dotted binary name, while ASM uses the slash form. Each call
		// defines the class again, so a second call on the same factory hits an already-defined
		// name.
		Class<SetProperty> set = (Class<SetProperty>) defineClass(className.replace("/", "."), code, 0, code.length);
		return set.newInstance();
	}

	private byte[] generateClass() throws Exception {

		// COMPUTE_FRAMES makes ASM calculate the stack map frames that version 1.7 classes need.
		// It also recomputes max stack and locals, so the visitMaxs arguments are ignored.
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
		cw.visit(V1_7, ACC_PUBLIC + ACC_SUPER, className, null, "java/lang/Object", interfaces);

		visitConstructor(cw);

		if (isStatic) {
			methodSetPropertyStatic(cw, field);
		} else {
			methodSetProperty(cw, field);
		}

		cw.visitEnd();
		return cw.toByteArray();
	}

	private void methodSetProperty(ClassWriter cw, Field field) {
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_FINAL, "setProperty", "(Ljava/lang/Object;Ljava/lang/Object;)V", null,
				null);

		mv.visitCode();
		// Slot 1 holds the receiver and slot 2 the value. The checkcast lets the verifier accept
		// the field store on the declaring class.
		mv.visitVarInsn(ALOAD, 1);
		mv.visitTypeInsn(CHECKCAST, field.getDeclaringClass().getName().replace('.', '/'));
		ClassFactoryUtil.putParameter(mv, field.getType());
		CodeGenerator.visitDynamicSetInstanceAttribute(mv, className, field);
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 2);
		mv.visitEnd();
	}

	
	
	private void methodSetPropertyStatic(ClassWriter cw, Field field) {
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC + ACC_FINAL, "setProperty", "(Ljava/lang/Object;Ljava/lang/Object;)V", null,
				null);
		mv.visitCode();
		// The receiver in slot 1 is never loaded, because a static store needs only the value.
		ClassFactoryUtil.putParameter(mv, field.getType());
		CodeGenerator.visitDynamicSetStaticAttribute(mv, className, field);
		mv.visitInsn(RETURN);
		mv.visitMaxs(2, 2);
		mv.visitEnd();
	}

	private void visitConstructor(ClassWriter cw) {
		MethodVisitor mw = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		mw.visitCode();
		// newInstance needs this public constructor, which chains to Object's constructor.
		mw.visitVarInsn(ALOAD, 0);
		mw.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V");
		mw.visitInsn(RETURN);
		mw.visitMaxs(1, 1);
		mw.visitEnd();
	}	
	
}
