/*
 * Contract for generated setters: store value in one field of holder, which a static field
 * ignores.
 */
package invokedynamic;

public interface SetProperty {
	public void setProperty(Object holder, Object value);
}
