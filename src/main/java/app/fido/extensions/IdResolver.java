/*
 * Resolves an aaid to the id used for scoped extension prefixes.
 */
package app.fido.extensions;

public interface IdResolver {
    String resolveId(final String aaid);
}
