/*
 * Callback that passes one MenuItem to its implementer's deliver.
 */
package app.core;

public interface ResultCallback {

    void deliver(MenuItem mi);
}
