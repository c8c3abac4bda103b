/*
 * Stand-in for SDL's Java glue (org.libsdl.app.SDLSurface): the surface the game would draw on.
 */
package org.libsdl.app;

import android.content.Context;
import android.view.SurfaceView;

public class SDLSurface extends SurfaceView {
    public SDLSurface(Context context) {
        super(context);
    }
}
