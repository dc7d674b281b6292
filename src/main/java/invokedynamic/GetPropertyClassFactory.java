/*
 * Generates and defines a GetProperty class for one field whose getProperty returns the field's
 * own type, named by the descriptor rtype, rather than Object. generateClass writes the
 * constructor, a bridge when the field type is not Object, and a getter body that reads the field
 * through an invokedynamic site. getInstance defines those bytes in this loader and instantiates
 * them. The handle for the site is registered in Bootstrap under the generated class name while
 * the body is emitted.
 */
package invokedynamic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.objectweb.asm_4_0.ClassWriter;
import org.objectweb.asm_4_0.MethodVisitor;
import org.objectweb.asm_4_0.Opcodes;

public class GetPropertyClassFactory extends ClassLoader {

    private final Field field;
    private final boolean isStatic;
    private final String className;
    private byte[] code;
    private static final String[] interfaces = new String[] { "invokedynamic/GetProperty" };
    private final String rtype;

    public GetPropertyClassFactory(Field field, boolean isStatic) {
	this.field = field;
	this.isStatic = isStatic;
	this.className = CodeGenerator.getClassName(field.getDeclaringClass()
		.getName(), field.getName(), "_GetProperty");
	
	// rtype is a descriptor string used both in the generic signature GetProperty<rtype> and as
	// the getter's return descriptor.
	this.rtype = ClassFactoryUtil.getReturnType(field.getType());
    }

    @SuppressWarnings("unchecked")
    public GetProperty<?> getInstance() throws Throwable {
	code = generateClass();

	final Class<GetProperty<?>> get = (Class<GetProperty<?>>) defineClass(
		className.replace("/", "."), code, 0, code.length);
	return get.newInstance();
    }

    private byte[] generateClass() throws Exception {
	final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);

	cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC + Opcodes.ACC_SUPER,
		className, "Ljava/lang/Object;Linvokedynamic/GetProperty<"+rtype+">;", "java/lang/Object", interfaces);
	visitConstructor(cw);
	
	// The bridge keeps the (Object) -> Object descriptor, so callers linked against it reach the
	// typed getter; it is omitted for Object-typed fields.
	if (field.getType() != Object.class)
	    visitBridgeMethod(cw);
	
	if (isStatic) {
	    methodGetPropertyStatic(cw, field, true);
	} else {
	    methodGetProperty(cw, field, true);
	}

	cw.visitEnd();
	return cw.toByteArray();
    }

    private void methodGetProperty(ClassWriter cw, Field field,
	    Boolean useArray) {
	final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC
		+ Opcodes.ACC_FINAL, "getProperty",
		"(Ljava/lang/Object;)"+rtype, null, null);
	mv.visitCode();

	mv.visitVarInsn(Opcodes.ALOAD, 1);

	mv.visitTypeInsn(Opcodes.CHECKCAST, field.getDeclaringClass().getName()
		.replace('.', '/'));

	CodeGenerator.visitDynamicGetInstanceAttribute(mv, className, field);

	// castReturnType must leave a value matching rtype, which must be a reference, for ARETURN.
	ClassFactoryUtil.castReturnType(mv, field.getType(), rtype);

	mv.visitInsn(Opcodes.ARETURN);

	mv.visitMaxs(2, 2);
	mv.visitEnd();
    }

    private void methodGetPropertyStatic(ClassWriter cw, Field field,
	    boolean useArray) {
	final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC
		+ Opcodes.ACC_FINAL, "getProperty",
		"(Ljava/lang/Object;)"+rtype, null, null);
	mv.visitCode();

	// No receiver is loaded for a static field; the call site type is ()FieldType.
	CodeGenerator.visitDynamicGetStaticAttribute(mv, className, field);

	ClassFactoryUtil.castReturnType(mv, field.getType(), rtype);

	mv.visitInsn(Opcodes.ARETURN);
	mv.visitMaxs(2, 2);
	mv.visitEnd();
    }

    private void visitConstructor(ClassWriter cw) {
	final MethodVisitor mw = cw.visitMethod(Modifier.PUBLIC, "<init>",
		"()V", null, null);
	mw.visitCode();
	mw.visitVarInsn(Opcodes.ALOAD, 0);
	mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>",
		"()V");
	mw.visitInsn(Opcodes.RETURN);
	mw.visitMaxs(1, 1);
	mw.visitEnd();
    }

    private void visitBridgeMethod(ClassWriter cw) {
	final MethodVisitor mw = cw.visitMethod(Opcodes.ACC_PUBLIC
		+ Opcodes.ACC_BRIDGE + Opcodes.ACC_SYNTHETIC, "getProperty",
		"(Ljava/lang/Object;)Ljava/lang/Object;", null, null);
	mw.visitCode();
	mw.visitVarInsn(Opcodes.ALOAD, 0);
	mw.visitVarInsn(Opcodes.ALOAD, 1);
	// INVOKEVIRTUAL on this generated class dispatches to the typed getter, and its reference
	// result is returned unchanged.
	mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, "getProperty",
		"(Ljava/lang/Object;)"+rtype);
	mw.visitInsn(Opcodes.ARETURN);
	mw.visitMaxs(2, 2);
	mw.visitEnd();
    }

}
