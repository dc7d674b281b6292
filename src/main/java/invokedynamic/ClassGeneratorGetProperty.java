/*
 * Generates and defines, in its own loader, a class implementing GetProperty whose
 * getProperty(Object) reads one field through an invokedynamic call site and returns the value as
 * Object. The constructor picks a unique name, and getInstance runs generateClass, defines the
 * bytes and calls the no-arg constructor. The field is read through a handle that CodeGenerator
 * registers in Bootstrap under the generated class name while the body is written.
 */
package invokedynamic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.objectweb.asm_4_0.ClassWriter;
import org.objectweb.asm_4_0.MethodVisitor;
import org.objectweb.asm_4_0.Opcodes;

public class ClassGeneratorGetProperty extends ClassLoader {
    
    private final Field field;
    private final boolean isStatic;
    private final String className;
    private byte[] code;
    private static final String [ ] interfaces =  new String [ ] {"invokedynamic/GetProperty"};
    
    public ClassGeneratorGetProperty(Field field, boolean isStatic) {
	this.field = field;
	this.isStatic = isStatic;
	this.className = CodeGenerator.getClassName(field.getDeclaringClass().getName(),
		field.getName(),"_GetProperty");
    }
    
    public GetProperty getInstance() throws Throwable {
	code = generateClass();
	final Class< GetProperty > get = (Class < GetProperty >) defineClass( className.replace("/","."), code, 0, code.length );
	return get.newInstance();
    }
    
    private byte[] generateClass() throws Exception {
	final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
	
	    cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC+Opcodes.ACC_SUPER, className, null, "java/lang/Object",
	  interfaces);
	    visitConstructor( cw);
	    if (isStatic) {
		methodGetPropertyStatic(cw, field,true); 
	    }
	    else {
		methodGetProperty(cw,field,true);
	    }
	    
	    cw.visitEnd();
	return cw.toByteArray();
    }

    private void methodGetProperty(ClassWriter cw, Field field,
      Boolean useArray) {
	final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL,
	  "getProperty", "(Ljava/lang/Object;)Ljava/lang/Object;", null, null);
	mv.visitCode();
	
	// Slot 1 is the holder; the getter call site expects the declaring class as its only argument,
	// hence the cast.
	mv.visitVarInsn(Opcodes.ALOAD,1);

	mv.visitTypeInsn(Opcodes.CHECKCAST, field.getDeclaringClass().getName()
		.replace('.', '/'));
	    
	CodeGenerator.visitDynamicGetInstanceAttribute(mv, className,
		field);
	
	// castReturnType must leave a reference on the stack for ARETURN, whatever the field type.
	ClassGeneratorUtil.castReturnType(mv,field.getType());

	mv.visitInsn(Opcodes.ARETURN);
	
	// Two stack slots and two locals (this, holder) cover the body; ASM recomputes them because of
	// COMPUTE_FRAMES.
	mv.visitMaxs(2, 2);
	mv.visitEnd();
    }

    private void methodGetPropertyStatic(ClassWriter cw,
      Field field, boolean useArray) {
	final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC+Opcodes.ACC_FINAL,
	  "getProperty", "(Ljava/lang/Object;)Ljava/lang/Object;", null, null);
	mv.visitCode();

       // A static field needs no receiver, so the holder argument is ignored and the call site has
       // descriptor ()FieldType.
       CodeGenerator.visitDynamicGetStaticAttribute(mv, className, field);
       
       ClassGeneratorUtil.castReturnType(mv,field.getType());
       
	mv.visitInsn(Opcodes.ARETURN);
	mv.visitMaxs(2, 2);
	mv.visitEnd();
    }

    private void visitConstructor(ClassWriter cw) {
    final MethodVisitor mw = cw.visitMethod(Modifier.PUBLIC, "<init>", "()V", null,
        null);
    mw.visitCode();
    mw.visitVarInsn(Opcodes.ALOAD, 0);
    mw.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>",
        "()V");
    mw.visitInsn(Opcodes.RETURN);
    mw.visitMaxs(1, 1);
    mw.visitEnd();
    }
}
