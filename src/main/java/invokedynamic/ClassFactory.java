/*
 * Entry points that build a typed Callable, GetProperty or SetProperty for a reflected member,
 * each through a fresh factory; any failure during generation, definition or instantiation is
 * rethrown wrapped in an unchecked RuntimeException.
 */
package invokedynamic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ClassFactory< T > {
    

    public static Callable<?> findCallable(Method method, boolean isStatic) {
	try {
	CallableClassFactory cg = new CallableClassFactory(method, isStatic);
	return cg.getInstance();
	} catch (Throwable e) {
	    throw new RuntimeException(e);
	
	}
    }
    
    public static GetProperty<?> findGet(Field field, boolean isStatic) {
	try {
	GetPropertyClassFactory cg = new GetPropertyClassFactory( field, isStatic);
	return cg.getInstance();
	} catch( Throwable t)
	{
	    // fillInStackTrace resets the cause's recorded trace to this point before it is wrapped.
	    throw new RuntimeException(t.fillInStackTrace());
	}
    }
    
    public static SetProperty findSet( Field field, boolean isStatic) {
	try {
	    SetPropertyClassFactory cg = new SetPropertyClassFactory( field, isStatic );
	    return cg.getInstance();
	} catch( Throwable t)
	{
	    throw new RuntimeException(t.fillInStackTrace());
	}
    }
    
    
}
