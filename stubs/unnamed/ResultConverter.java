/* Stand-in for the Wear data layer (Play services): turns a call's result into a task's value. */
package unnamed;

public interface ResultConverter {
    Object convert(Object result);
}
