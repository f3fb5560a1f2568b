package factory;

/**
 * Row holder of the points list (only declared by the points screen).
 */
public class IntegralInfo {
}
