/*
 * A class loader that defines classes from their bytes, under a given parent, and links them.
 */
package org.mozilla.javascript;

public class DefiningClassLoader extends ClassLoader {

	public DefiningClassLoader(ClassLoader parent) {
		super(parent);
	}

	public Class<?> defineClass(String name, byte[] data) {
		return super.defineClass(name, data, 0, data.length);
	}

	public void linkClass(Class<?> cl) {
		resolveClass(cl);
	}
}
