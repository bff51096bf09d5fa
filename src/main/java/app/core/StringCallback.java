/*
 * Callback that carries one String, which the viewer fragments and ONVIF classes use to report
 * results.
 */
package app.core;

public interface StringCallback {

    void deliver(String result);
}
