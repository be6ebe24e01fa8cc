/*
 * Applies a SurfaceControl transaction together with the next frame that the given attached
 * surface control draws.
 */
package app.network;

import android.view.AttachedSurfaceControl;
import android.view.SurfaceControl;

public abstract class SurfaceTransactionHelper {

    public static void applyTransaction(AttachedSurfaceControl attachedSurfaceControl, SurfaceControl.Transaction t) {
        attachedSurfaceControl.applyTransactionOnDraw(t);
    }
}
