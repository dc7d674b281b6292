/*
 * Bootstrap for every generated call site. CodeGenerator unreflects each member through lookup
 * and stores the handle in methodHandles under the generated class name; that name is the static
 * argument of the class's invokedynamic, and createCallSite binds the site to the stored handle.
 * The generated classes live in other class loaders, so the class and its members are public.
 */
package invokedynamic;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Bootstrap {

	public static final MethodHandles.Lookup lookup = MethodHandles.lookup();

	public static final Map<String, MethodHandle> methodHandles = new ConcurrentHashMap<String, MethodHandle>();

	public static CallSite createCallSite(MethodHandles.Lookup caller, String name,
			MethodType type, String key) {
		return new ConstantCallSite(methodHandles.get(key).asType(type));
	}
}
