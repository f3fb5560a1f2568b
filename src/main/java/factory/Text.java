/*
 * An empty public class in the factory package, with no fields or methods.
 */
package factory;

public class Text {
}
