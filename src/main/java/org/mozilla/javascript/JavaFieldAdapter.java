/*
 * Reads and writes one reflected field through generated GetProperty and SetProperty accessors
 * obtained from ClassFactory. Each accessor is created on first use and then cached in the
 * adapter.
 */
package org.mozilla.javascript;

import invokedynamic.ClassFactory;
import invokedynamic.GetProperty;
import invokedynamic.SetProperty;

import java.lang.reflect.Field;

/**
 * Reflection adapter for java object fields, allows access to fields without
 * the use of reflection.
 */

public class JavaFieldAdapter<T> {

    private GetProperty<T> get = null;
    private SetProperty set = null;
    private final Field field;
    private final boolean isStatic;
    private Class<?> type = null;
    
    public JavaFieldAdapter(Field field, boolean isStatic) {
        this.field = field;
        this.isStatic = isStatic;
    }
    
    @SuppressWarnings("unchecked")
    public final T getProperty(Object receiver) {
        // Only the first read pays for building the accessor class; later calls reuse it.
        if (get == null)
            get = (GetProperty<T>) ClassFactory.findGet(field, isStatic);
        return get.getProperty(receiver);
    }

    public final void setProperty(Object receiver, Object value) {
        // The setter is built independently of the getter, so a field that is only written never
        // gets a getter.
        if (set == null)
            set = ClassFactory.findSet(field, isStatic);
        set.setProperty(receiver, value);
    }
    
    public final Class<?> getType(){
    	// Caches the field's type after the first lookup.
    	if(type==null){
    		type = field.getType();
    	}
    	return type;
    }
}
