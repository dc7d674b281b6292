/*
 * Uses the library as a caller does, on JDK members: run it after the build with
 * java -cp target/classes example/Example.java
 */
import java.awt.Point;

import invokedynamic.ClassFactory;
import invokedynamic.FindInvoke;

import org.mozilla.javascript.JavaFieldAdapter;

public class Example {

	public static void main(String[] args) throws Exception {
		// substring(3, 6) of "compiler" keeps indices 3 to 5 and prints "pil"; the generated
		// invoker unboxes the boxed Integer arguments from the array.
		System.out.println("substring: " + FindInvoke.find(String.class.getMethod("substring",
				int.class, int.class), false).invoke("compiler", new Object[] { 3, 6 }));
		// Static members get a null holder, and Math.max(4, 9) prints 9.
		System.out.println("Math.max: " + ClassFactory.findCallable(Math.class.getMethod("max",
				int.class, int.class), true).invoke(null, new Object[] { 4, 9 }));
		System.out.println("Integer.MAX_VALUE: " + FindInvoke.findGet(
				Integer.class.getField("MAX_VALUE"), true).getProperty(null));

		final Point point = new Point(1, 2);
		// For an int field each value must be an Integer, because a Long such as 10L would throw
		// ClassCastException; the point then prints with x=10 and y=20.
		FindInvoke.findSet(Point.class.getField("x"), false).setProperty(point, 10);
		ClassFactory.findSet(Point.class.getField("y"), false).setProperty(point, 20);
		System.out.println("point: " + point);
		final JavaFieldAdapter<Integer> y = new JavaFieldAdapter<Integer>(Point.class.getField("y"), false);
		y.setProperty(point, 30);
		System.out.println("point.y: " + y.getProperty(point) + " of type " + y.getType());
	}
}
