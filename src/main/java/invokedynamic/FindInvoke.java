/*
 * Builds untyped Invoke, GetProperty or SetProperty instances from the ClassGenerator classes, one
 * fresh generator per request, and rethrows any failure as an unchecked RuntimeException.
 */
package invokedynamic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class FindInvoke {

    public static Invoke find(Method method, boolean isStatic) {
	try {
	ClassGeneratorInvoke cg = new ClassGeneratorInvoke(method, isStatic);
	return cg.getInstance();
	} catch (Throwable e) {
	    throw new RuntimeException(e);
	
	}
    }
    
    public static GetProperty findGet(Field field, boolean isStatic) {
	try {
	ClassGeneratorGetProperty cg = new ClassGeneratorGetProperty( field, isStatic);
	return cg.getInstance();
	} catch( Throwable t)
	{
	    // fillInStackTrace overwrites the cause's trace with the current one before it is wrapped.
	    throw new RuntimeException(t.fillInStackTrace());
	}
    }
    
    public static SetProperty findSet( Field field, boolean isStatic) {
	try {
	    ClassGeneratorSetProperty cg = new ClassGeneratorSetProperty( field, isStatic );
	    return cg.getInstance();
	} catch( Throwable t)
	{
	    throw new RuntimeException(t.fillInStackTrace());
	}
    }
}
