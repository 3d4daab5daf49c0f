/*
 * The outcome of a step that succeeded with nothing to pass on.
 */
package result;

public enum UnitValue {
    INSTANCE
}
