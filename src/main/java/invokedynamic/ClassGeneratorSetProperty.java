/*
 * Generates and defines, in its own loader, a SetProperty class whose setProperty(holder, value)
 * writes one field through an invokedynamic call site. The constructor fixes a unique generated
 * name, and getInstance runs generateClass, defines the bytes once in this loader and creates the
 * instance. During generation CodeGenerator registers the setter handle in Bootstrap under that
 * name, before the class can run.
 */
package invokedynamic;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.objectweb.asm_4_0.ClassWriter;
import org.objectweb.asm_4_0.MethodVisitor;
import org.objectweb.asm_4_0.Opcodes;

public class ClassGeneratorSetProperty extends ClassLoader {
    
    private final Field field;
    private final boolean isStatic;
    private final String className;
    private byte[] code;
    private static final String [ ] interfaces =  new String [ ] {"invokedynamic/SetProperty"};
    
    public ClassGeneratorSetProperty(Field field,Boolean isStatic) {
	this.field = field;
	this.isStatic = isStatic;
	this.className = CodeGenerator.getClassName(field.getDeclaringClass().getName(),
		field.getName(),"_SetProperty");
    }
    
   
    public SetProperty getInstance() throws Throwable {
	code = generateClass();
	final Class< SetProperty > set = (Class < SetProperty >) defineClass( className.replace("/","."), code, 0, code.length );
	return set.newInstance();
    }
    
    private byte[] generateClass() throws Exception {
	final ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES);
	
	    cw.visit(Opcodes.V1_7, Opcodes.ACC_PUBLIC+Opcodes.ACC_SUPER, className, null, "java/lang/Object",
	  interfaces);
	    visitConstructor( cw);
	    if (isStatic) {
		methodSetPropertyStatic(cw, field); 
	    }
	    else {
		methodSetProperty(cw,field);
	    }
	    
	    cw.visitEnd();
	return cw.toByteArray();
    }

    private void methodSetProperty(ClassWriter cw, Field field) {
	final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC + Opcodes.ACC_FINAL,
	  "setProperty", "(Ljava/lang/Object;Ljava/lang/Object;)V", null, null);
	mv.visitCode();
	
	// The instance setter site has descriptor (DeclaringClass, FieldType)V, so the holder is cast
	// before the value is pushed.
	mv.visitVarInsn(Opcodes.ALOAD,1);

	mv.visitTypeInsn(Opcodes.CHECKCAST, field.getDeclaringClass().getName()
		.replace('.', '/'));
	
	// putParameter must leave the value argument on the stack in the field's type; a primitive
	// field needs a primitive value here, not a boxed one.
	ClassGeneratorUtil.putParameter(mv, field.getType());
	    
	CodeGenerator.visitDynamicSetInstanceAttribute(mv, className,
		field);
	
	// The setter call yields nothing, so the method ends with a plain RETURN.
	mv.visitInsn(Opcodes.RETURN);
	
	mv.visitMaxs(2, 2);
	mv.visitEnd();
    }

    private void methodSetPropertyStatic(ClassWriter cw,
      Field field) {
	final MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC+Opcodes.ACC_FINAL,
	  "setProperty", "(Ljava/lang/Object;Ljava/lang/Object;)V", null, null);
	mv.visitCode();

	// A static field takes only the value; the holder in slot 1 is ignored.
	ClassGeneratorUtil.putParameter(mv, field.getType());
       
       CodeGenerator.visitDynamicSetStaticAttribute(mv, className, field);
       
	mv.visitInsn(Opcodes.RETURN);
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
