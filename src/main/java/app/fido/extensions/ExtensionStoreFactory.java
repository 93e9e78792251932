package app.fido.extensions;

/**
 * Gives the one extension store that the FIDO engine fills and the providers read.
 */
public class ExtensionStoreFactory {
    private static ExtensionStore store;

    public static synchronized ExtensionStore create() {
        if (store == null) {
            store = new DefaultExtensionStore();
        }
        return store;
    }
}
