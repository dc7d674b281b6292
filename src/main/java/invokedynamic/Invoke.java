/*
 * Contract for generated invokers: run the target on holder with the given arguments and return an
 * Object.
 */
package invokedynamic;

public interface Invoke {
    public Object invoke(Object holder, Object[] arguments);
}
