/*
 * One test for each use of the library, through FindInvoke, ClassFactory and JavaFieldAdapter as a
 * caller uses them, then the errors that the generated classes and the lookup give.
 */
package invokedynamic;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.mozilla.javascript.JavaFieldAdapter;

public class GeneratedAccessorsTest {

	/**
	 * The members cover each case the generators handle: several primitive parameter types,
	 * instance and static methods, an array result, a void result, a final field and a private
	 * one.
	 */
	public static class Target {
		public int count;
		public static String label;
		public final long fixed = 1;
		private int hidden;

		public String describe(int a, long b, double c, boolean d, String e) {
			return a + "/" + b + "/" + c + "/" + d + "/" + e;
		}

		public int twice(int a) {
			return 2 * a;
		}

		public static int[] pair(int a) {
			return new int[] { a, a };
		}

		public static void clear() {
			label = null;
		}
	}

	private static Method method(String name, Class<?>... types) throws Exception {
		return Target.class.getMethod(name, types);
	}

	private static Field field(String name) throws Exception {
		// getDeclaredField, unlike getField, also finds the private field hidden, so in the last
		// test the error comes from making the accessor and not from reflection.
		return Target.class.getDeclaredField(name);
	}

	@Test
	public void invokeCallsInstanceAndStaticMethods() throws Exception {
		final Target target = new Target();
		// Each argument must already be the wrapper of its parameter type, so 2L and 0.5 are a
		// Long and a Double; a plain 2 would be an Integer and fail the Long cast.
		assertEquals("1/2/0.5/true/x", FindInvoke.find(method("describe", int.class, long.class,
				double.class, boolean.class, String.class), false).invoke(target,
				new Object[] { 1, 2L, 0.5, true, "x" }));
		assertEquals(6, FindInvoke.find(method("twice", int.class), false).invoke(target,
				new Object[] { 3 }));
		Target.label = "set";
		// A void method gives null from invoke, and label is set first so that its clearing shows
		// the call ran.
		final Invoke clear = FindInvoke.find(method("clear"), true);
		assertNull(clear.invoke(null, new Object[0]));
		assertNull(Target.label);
		// After find with true, a class file named after the generated class is expected in the
		// working directory.
		assertTrue(new File(clear.getClass().getName() + ".class").isFile());
	}

	@Test
	public void callableIsTypedToTheReturnType() throws Exception {
		final Callable<?> twice = ClassFactory.findCallable(method("twice", int.class), false);
		assertEquals(8, twice.invoke(new Target(), new Object[] { 4 }));
		// The generated invoke declares Integer, the wrapper of the int result of twice, as its
		// return type.
		assertEquals(Integer.class, twice.getClass()
				.getMethod("invoke", Object.class, Object[].class).getReturnType());
		// An array result is not wrapped, so the value of pair comes back as the int[] itself.
		assertArrayEquals(new int[] { 5, 5 }, (int[]) ClassFactory.findCallable(
				method("pair", int.class), true).invoke(null, new Object[] { 5 }));
	}

	@Test
	public void getPropertyReadsFields() throws Exception {
		final Target target = new Target();
		target.count = 5;
		// label is static and shared by all the tests, so each test that reads it writes it first.
		Target.label = "read";
		assertEquals(5, FindInvoke.findGet(field("count"), false).getProperty(target));
		assertEquals("read", FindInvoke.findGet(field("label"), true).getProperty(null));
	}

	@Test
	public void setPropertyWritesFields() throws Exception {
		final Target target = new Target();
		FindInvoke.findSet(field("count"), false).setProperty(target, 7);
		FindInvoke.findSet(field("label"), true).setProperty(null, "written");
		assertEquals(7, target.count);
		assertEquals("written", Target.label);
	}

	@Test
	public void typedGetPropertyReadsFields() throws Exception {
		final Target target = new Target();
		target.count = 9;
		Target.label = "typed";
		final GetProperty<?> count = ClassFactory.findGet(field("count"), false);
		// The 9 comes back boxed, and the generated getProperty declares Integer as its return
		// type.
		assertEquals(9, count.getProperty(target));
		assertEquals(Integer.class, count.getClass().getMethod("getProperty", Object.class)
				.getReturnType());
		assertEquals("typed", ClassFactory.findGet(field("label"), true).getProperty(null));
	}

	@Test
	public void factorySetPropertyWritesFields() throws Exception {
		final Target target = new Target();
		ClassFactory.findSet(field("count"), false).setProperty(target, 11);
		ClassFactory.findSet(field("label"), true).setProperty(null, "factory");
		assertEquals(11, target.count);
		assertEquals("factory", Target.label);
	}

	@Test
	public void fieldAdapterReadsAndWrites() throws Exception {
		final Target target = new Target();
		final JavaFieldAdapter<Integer> count = new JavaFieldAdapter<Integer>(field("count"), false);
		count.setProperty(target, 12);
		assertEquals(12, target.count);
		target.count = 13;
		// getProperty returns an Integer for the int field, and getType gives the field's own type
		// int.class.
		assertEquals(Integer.valueOf(13), count.getProperty(target));
		assertEquals(int.class, count.getType());
	}

	@Test
	public void wrongHolderOrValueThrowsClassCastException() throws Exception {
		final Invoke twice = FindInvoke.find(method("twice", int.class), false);
		// Each of these cases fails a CHECKCAST in the generated body: the holder "other" is not a
		// Target, and "1" is not an Integer.
		assertThrows(ClassCastException.class, () -> twice.invoke("other", new Object[] { 1 }));
		assertThrows(ClassCastException.class, () -> twice.invoke(new Target(), new Object[] { "1" }));
		assertThrows(ClassCastException.class,
				() -> FindInvoke.findGet(field("count"), false).getProperty("other"));
		assertThrows(ClassCastException.class,
				() -> FindInvoke.findSet(field("count"), false).setProperty(new Target(), 1L));
		assertThrows(ClassCastException.class,
				() -> ClassFactory.findSet(field("label"), true).setProperty(null, 1));
	}

	@Test
	public void unreachableMemberThrowsRuntimeException() throws Exception {
		final Field hidden = field("hidden");
		// The getter for the private field hidden and the setter for the final field fixed fail
		// when they are created, before any call.
		assertThrows(RuntimeException.class, () -> FindInvoke.findGet(hidden, false));
		assertThrows(RuntimeException.class, () -> ClassFactory.findGet(hidden, false));
		assertThrows(RuntimeException.class, () -> ClassFactory.findSet(field("fixed"), false));
	}
}
