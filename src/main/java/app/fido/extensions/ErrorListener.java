package app.fido.extensions;

/*
 * Listener interface for errors.
 */

public interface ErrorListener {
    /**
     * Receives error messages to process.
     * @param e Exception containing details of the error
     */
    void onError(Exception e);
}
