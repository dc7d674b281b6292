/*
 * Contract for generated typed invokers: run the target on holder with the given arguments and
 * return its result as T.
 */
package invokedynamic;

public interface Callable<T> {
	public T invoke(Object holder, Object[] arguments);
}
