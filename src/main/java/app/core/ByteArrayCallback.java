/*
 * Callback that receives one byte array, named snapShot, through deliver.
 */
package app.core;

public interface ByteArrayCallback {

    void deliver(byte [] snapShot);
}
