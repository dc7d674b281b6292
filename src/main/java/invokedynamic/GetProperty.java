/*
 * Contract for generated getters: read one field of holder, which a static field ignores.
 */
package invokedynamic;

public interface GetProperty<T> {
	public T getProperty(Object holder);
}
