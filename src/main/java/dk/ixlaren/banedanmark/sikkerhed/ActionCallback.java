/*
 * Callback interface with one action method, onAction, taking no arguments.
 */
package dk.ixlaren.banedanmark.sikkerhed;

public interface ActionCallback {
    void onAction();
}
