/*
 * Generates, defines and instantiates one class per reflected Method, and that class implements
 * Callable with a typed invoke(Object holder, Object[] args). The constructor fixes the generated
 * name and the return descriptor. getInstance then builds the bytes through generateClass, which
 * emits a constructor, an optional bridge and one invoke body, and defines them in this loader.
 * The body reaches the target through an invokedynamic site whose handle CodeGenerator registers
 * in Bootstrap under the generated class name while the bytes are being written.
 */
package invokedynamic;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm_4_0.ClassWriter;
import org.objectweb.asm_4_0.MethodVisitor;
import org.objectweb.asm_4_0.Opcodes;

/**
 * Each factory is its own class loader, so it defines one generated class; a second getInstance on
 * the same instance would define the same name again and fail with LinkageError.
 */
public class CallableClassFactory extends ClassLoader {

    private final Method method;
    private final boolean isStatic;
    private final String className;
    private byte[] code;
    private static String[] interfaces = { "invokedynamic/Callable" };
    private final String rtype;

    public CallableClassFactory(Method method, Boolean isStatic) {
	this.method = method;
	this.isStatic = isStatic;
	this.className = CodeGenerator.getClassName(method.getDeclaringClass()
		.getName(), method.getName(), "_Callable");
	
	// rtype is a descriptor string that types both the generated invoke and the generic signature
	// Callable<rtype>.
	rtype = ClassFactoryUtil.getReturnType(method.getReturnType());
	
    }

    @SuppressWarnings("unchecked")
    public Callable<?> getInstance() throws Throwable {
	code = generateClass();
	    
	  final Class<Callable<?>> c = (Class<Callable<?>>) defineClass(className
	    .replace("/", "."), code, 0, code.length);
	    
	return  c.newInstance();
    }

    private byte[] generateClass() throws Exception {
	boolean useArray = true;

	ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
	// Class file version 1.7 is required for the invokedynamic instruction; COMPUTE_FRAMES makes
	// ASM build the stack map frames and recompute maxima, so the visitMaxs values below are not
	// relied on.
	cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC, className, "Ljava/lang/Object;Linvokedynamic/Callable<"+rtype+">;", "java/lang/Object",
	  interfaces);
	visitConstructor(cw);
	
	// The bridge keeps the (Object, Object[]) -> Object descriptor and forwards to the typed
	// invoke; it is emitted only when the target's return type differs from Object.
	if (method.getReturnType() != Object.class)
	  visitBridgeMethod(cw);
	
	if (isStatic)
	    methodInvokeStatic(cw, useArray);
	else
	    methodInvoke(cw, useArray);
	cw.visitEnd();
	return cw.toByteArray();
    }

    private void visitConstructor(ClassWriter cw) {
	MethodVisitor mw = cw.visitMethod(Modifier.PUBLIC, "<init>", "()V", null,
		null);
	mw.visitCode();
	mw.visitVarInsn(Opcodes.ALOAD, 0);
	mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>",
		"()V");
	mw.visitInsn(Opcodes.RETURN);
	mw.visitMaxs(1, 1);
	mw.visitEnd();
    }
    
    private void visitBridgeMethod(ClassWriter cw) {
	MethodVisitor mw = cw.visitMethod(
		        Opcodes.ACC_PUBLIC+Opcodes.ACC_BRIDGE+Opcodes.ACC_SYNTHETIC, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
	mw.visitCode();
	mw.visitVarInsn(Opcodes.ALOAD, 0);
	mw.visitVarInsn(Opcodes.ALOAD, 1);
	mw.visitVarInsn(Opcodes.ALOAD, 2);
	mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, className, "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)"+rtype);
	mw.visitInsn(Opcodes.ARETURN);
	mw.visitMaxs(3, 3);
	mw.visitEnd();
    }

    private void methodInvoke(ClassWriter cw, boolean useArray) {
	MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL,
	  "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)"+rtype, null, null);
	mv.visitCode();

	mv.visitVarInsn(Opcodes.ALOAD, 1);
	// The invokedynamic descriptor starts with the declaring class, so the holder must be cast
	// first; a holder of another type throws ClassCastException here.
	mv.visitTypeInsn(Opcodes.CHECKCAST, method.getDeclaringClass().getName()
		.replace('.', '/'));
	
	ClassFactoryUtil.putParameters(useArray,mv, method.getParameterTypes());
	
	CodeGenerator.visitDynamicInstanceMethod(mv, className,
		method);
	
	ClassFactoryUtil.castReturnType(mv, method.getReturnType(), rtype);
	
	mv.visitInsn(Opcodes.ARETURN);
	
	mv.visitMaxs(3, 3);
	mv.visitEnd();
    }

    private void methodInvokeStatic(ClassWriter cw, boolean useArray) {
	MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL,
	  "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)"+rtype, null, null);
	mv.visitCode();
	
	// Static targets take no receiver, so the holder argument in slot 1 is never read.
	ClassFactoryUtil.putParameters(useArray,mv, method.getParameterTypes());
	CodeGenerator.visitDynamicStaticMethod(mv, className,
		method);
	
	ClassFactoryUtil.castReturnType(mv, method.getReturnType(), rtype);
	
	mv.visitInsn(Opcodes.ARETURN);
	mv.visitMaxs(3, 3);
	mv.visitEnd();
    }

}
