/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package dk.ixlaren.banedanmark.sikkerhed;

public abstract class AbstractStateHolder {
}
