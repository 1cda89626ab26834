/*
 * Stand-in for FMOD's Java class, which comes with the engine's FMOD libraries (libfmod,
 * libfmodstudio) and is served by no registry. HypeSoundizeBridge calls init(Context) once the
 * libraries are loaded and close() when it shuts FMOD down; this keeps only whether it is open.
 */
package org.fmod;

import android.content.Context;

public final class FMOD {
    private static Context context;

    private FMOD() {}

    public static void init(Context c) {
        context = c.getApplicationContext();
    }

    public static void close() {
        context = null;
    }
}
