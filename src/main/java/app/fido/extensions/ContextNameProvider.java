/*
 * Maps an Android Context to a name string, as each implementation decides.
 */
package app.fido.extensions;

import android.content.Context;

public interface ContextNameProvider {
    String getContextName(final Context context);
}
