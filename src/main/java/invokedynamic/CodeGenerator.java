/*
 * Builds the pieces the class generators share: unique class names and invokedynamic instructions
 * that reach a reflected method or field. Each visitDynamic method first unreflects the member
 * into a MethodHandle and stores it in Bootstrap.methodHandles under the generated class name. It
 * then emits an invokedynamic whose bootstrap is Bootstrap.createCallSite and whose single static
 * argument is that same name. The call site descriptor is built to match the handle's type, with
 * the receiver first for instance members.
 */
package invokedynamic;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.objectweb.asm_4_0.Handle;
import org.objectweb.asm_4_0.MethodVisitor;
import org.objectweb.asm_4_0.Opcodes;

public class CodeGenerator {

    /**
     * Shared counter appended to every generated name, so two members with the same class and name
     * still get distinct classes and distinct handle keys.
     */
    private static int number = 1;

    private static int nextClass() {
	return number++;
    }

    /**
     * Example: ("a.Outer$Inner", "run", "_Invoke") with the counter at 3 gives
     * invokedynamic/a/Outer_Inner_run_Invoke3 and moves the counter to 4.
     */
    public static String getClassName(String className, String methodName,
	    String invokeType) {
	return "invokedynamic/"
		+ className.replace(".", "/").replace("$", "_")
		+ "_"
		+ methodName
		+ invokeType
		+ CodeGenerator.nextClass();
    }

    /**
     * Emits a direct INVOKEVIRTUAL to the method rather than an invokedynamic site, with the
     * descriptor taken from its return and parameter types.
     */
    public static void visitStaticInstanceMethod(MethodVisitor mw,
	    Method method) {
	final MethodType mt = MethodType.methodType(method.getReturnType(),
		method.getParameterTypes());
	mw.visitMethodInsn(Opcodes.INVOKEVIRTUAL, method.getDeclaringClass()
		.getName().replace(".", "/"), method.getName(),
		mt.toMethodDescriptorString());
    }

    public static void visitDynamicGetStaticAttribute(MethodVisitor mw, String className,
	    Field field) {
	final Handle handle = createHandle();

	unreflectGetter(className, field);

	final String signature = MethodType.methodType(field.getType())
		.toMethodDescriptorString();
	visitInvokeDynamic(mw, handle, signature, field.getName(), className);

    }
    
    public static void visitDynamicSetStaticAttribute(MethodVisitor mw, String className,
	    Field field) {
	final Handle handle = createHandle();

	unreflectSetter(className, field);

	final String signature = MethodType.methodType(Void.TYPE, field.getType())
		.toMethodDescriptorString();
	visitInvokeDynamic(mw, handle, signature, field.getName(), className);

    }

    public static void visitDynamicGetInstanceAttribute(MethodVisitor mw, String className,
	    Field field) {
	final Handle handle = createHandle();

	unreflectGetter(className, field);

	final String signature = MethodType.methodType(field.getType(),
		field.getDeclaringClass()).toMethodDescriptorString();

	visitInvokeDynamic(mw, handle, signature, field.getName(), className);

    }

    public static void visitDynamicSetInstanceAttribute(MethodVisitor mw, String className,
	    Field field) {
	final Handle handle = createHandle();

	unreflectSetter(className, field);

	final String signature = MethodType.methodType(Void.TYPE,
		field.getDeclaringClass(), field.getType())
		.toMethodDescriptorString();

	visitInvokeDynamic(mw, handle, signature, field.getName(), className);

    }

    public static void visitDynamicInstanceMethod(MethodVisitor mw, String className,
	    Method method) {
	final Handle handle = createHandle();

	unreflectMethod(className, method);

	MethodType mt = MethodType.methodType(method.getReturnType(),
		method.getParameterTypes());
	// An unreflected virtual method takes its receiver as the first argument, so the declaring
	// class is inserted at index 0; for String.substring(int,int) this gives
	// (Ljava/lang/String;II)Ljava/lang/String;.
	mt = mt.insertParameterTypes(0, method.getDeclaringClass());

	visitInvokeDynamic(mw, handle, mt.toMethodDescriptorString(),
		method.getName(), className);
    }

    public static void visitDynamicStaticMethod(MethodVisitor mw, String className,
	    Method method) {
	final Handle handle = createHandle();

	unreflectMethod(className, method);
	final MethodType mt = MethodType.methodType(method.getReturnType(),
		method.getParameterTypes());

	visitInvokeDynamic(mw, handle, mt.toMethodDescriptorString(),
		method.getName(), className);
    }

    /**
     * The bootstrap descriptor lists the lookup, name and type that the JVM supplies, followed by
     * the String static argument added in visitInvokeDynamic.
     */
    private static Handle createHandle() {
	return new Handle(Opcodes.H_INVOKESTATIC, "invokedynamic/Bootstrap",
		"createCallSite", signatureBootstrapBuild());
    }

    private static void unreflectMethod(String className, Method method) {
	try {
	    // A lookup that cannot access the member throws IllegalAccessException, which aborts
	    // generation as a RuntimeException.
	    Bootstrap.methodHandles.put(className,
		    Bootstrap.lookup.unreflect(method));
	} catch (final IllegalAccessException e) {
	    throw new RuntimeException(e);
	}
    }
    
    private static void unreflectSetter(String className, Field field) {
	try {
	    Bootstrap.methodHandles.put(className,
		    Bootstrap.lookup.unreflectSetter(field));
	} catch (final IllegalAccessException e) {
	    throw new RuntimeException(e);
	}
    }

    private static void unreflectGetter(String className, Field field) {
	try {
	    Bootstrap.methodHandles.put(className,
		    Bootstrap.lookup.unreflectGetter(field));
	} catch (final IllegalAccessException e) {
	    throw new RuntimeException(e);
	}
    }

    private static void visitInvokeDynamic(MethodVisitor mw, Handle handle,
	    String signature, String methodInvokeName, String key) {
	// The member's name becomes the call site name; key is the generated class name under which
	// the handle was stored.
	mw.visitInvokeDynamicInsn(methodInvokeName, signature, handle,
		new Object[] { key });
    }

    private static String signatureBootstrapBuild() {
	return "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/String;)Ljava/lang/invoke/CallSite;";
    }
}
