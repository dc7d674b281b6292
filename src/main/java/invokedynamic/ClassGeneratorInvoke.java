/*
 * Generates an Invoke implementation for one reflected Method and defines it through a
 * DefiningClassLoader whose parent is the loader of Invoke, so the generated class resolves Invoke
 * and Bootstrap there. getInstance builds the bytes, writes a copy to disk, defines and links the
 * class, then instantiates it. For instance methods the invoke body casts the holder. It then
 * pushes the arguments from the array, calls the target through an invokedynamic site and returns
 * the result as Object.
 */
package invokedynamic;

import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.security.PrivilegedAction;

import org.mozilla.javascript.DefiningClassLoader;
import org.objectweb.asm_4_0.ClassWriter;
import org.objectweb.asm_4_0.MethodVisitor;
import org.objectweb.asm_4_0.Opcodes;

public class ClassGeneratorInvoke extends DefiningClassLoader {

    private final Method method;
    private final boolean isStatic;
    private final String className;
    private byte[] code;
    private static final String[] interfaces = new String[] { "invokedynamic/Invoke" };
    /**
     * Soft reference to Invoke.class, read by the nested action to obtain Invoke's protection
     * domain.
     */
    private final SoftReference<Class<Invoke>> klazz;

    public ClassGeneratorInvoke(Method method, Boolean isStatic) {
	super(Invoke.class.getClassLoader());
	this.method = method;
	this.isStatic = isStatic;
	this.className = CodeGenerator.getClassName(method.getDeclaringClass()
		.getName(), method.getName(), "_Invoke");
	this.klazz = new SoftReference<Class<Invoke>>(Invoke.class);
    }

    @SuppressWarnings("unchecked")
    public Invoke getInstance() throws Throwable {
	code = generateClass();
	
	// The bytes go to the working directory under the dotted class name plus .class, replacing any
	// file already there.
	final FileOutputStream out = new FileOutputStream(className.replace("/", ".") + ".class");
	out.write(code);
	out.close();
	
	final Class< Invoke > cls = (Class<Invoke>) defineClass(className.replace("/","."),code);
		
	// linkClass links the class before the instance is created.
	linkClass(cls);
	 
	return cls.newInstance();
    }

    

    private byte[] generateClass() throws Exception {
	boolean useArray = true;

	final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
	cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC+Opcodes.ACC_SUPER, className, null,
		"java/lang/Object", interfaces);
	visitConstructor(cw);
	
	if (isStatic)
	    methodInvokeStatic(cw, useArray);
	else
	    methodInvoke(cw, useArray);
	cw.visitEnd();
	
	return cw.toByteArray();
	
    }
    
    
    private void visitConstructor(ClassWriter cw) {
	MethodVisitor mw = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null,
		null);
	mw.visitCode();
	mw.visitVarInsn(Opcodes.ALOAD, 0);
	mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>",
		"()V");
	mw.visitInsn(Opcodes.RETURN);
	mw.visitMaxs(1, 1);
	mw.visitEnd();
    }

    private void methodInvoke(ClassWriter cw, boolean useArray) {
	MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL,
		"invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
	mv.visitCode();

	mv.visitVarInsn(Opcodes.ALOAD, 1);
	mv.visitTypeInsn(Opcodes.CHECKCAST, method.getDeclaringClass().getName()
		.replace('.', '/'));

	// putParameters must leave one stack value per parameter type, in order, after the receiver,
	// matching the invokedynamic descriptor that consumes them.
	ClassGeneratorUtil.putParameters(useArray, mv, method.getParameterTypes());

	CodeGenerator.visitDynamicInstanceMethod(mv, className, method);

	// The call result is converted so that a reference is on the stack for ARETURN.
	ClassGeneratorUtil.castReturnType(mv, method.getReturnType());


	mv.visitInsn(Opcodes.ARETURN);

	mv.visitMaxs(3, 3);
	mv.visitEnd();
    }

    private void methodInvokeStatic(ClassWriter cw, boolean useArray) {
	MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL,
		"invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", null, null);
	mv.visitCode();

	// No receiver is loaded for a static target; the array arguments alone form the call site's
	// parameters.
	ClassGeneratorUtil.putParameters(useArray, mv, method.getParameterTypes());
	CodeGenerator.visitDynamicStaticMethod(mv, className, method);

	ClassGeneratorUtil.castReturnType(mv, method.getReturnType());

	mv.visitInsn(Opcodes.ARETURN);
	mv.visitMaxs(3, 3);
	mv.visitEnd();
    }

    // Defines and links the generated class in the protection domain of Invoke.
    class ClassGeneratorInvokeAction implements PrivilegedAction<Class< Invoke >> {

	@Override
	@SuppressWarnings("unchecked")
	public Class<Invoke> run() {
	    final Class< Invoke > cls = (Class<Invoke>) defineClass(className.replace("/", "."), code, 0, code.length,
		    klazz.get().getProtectionDomain());
	    linkClass(cls);
	    
	    return cls;
	}

    }
}
