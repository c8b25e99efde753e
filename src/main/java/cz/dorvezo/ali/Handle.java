package cz.dorvezo.ali;

/**
 * Handle of a pending native operation.
 */
public class Handle extends Pointer {
}
