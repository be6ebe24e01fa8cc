// Stand-in for the Flutter engine's text input plugin, used so the app's code can run.
package io.flutter.plugin.editing;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import compat.TextInputTarget;

import systemchannels.EditState;
import systemchannels.InputConfiguration;

public class TextInputPlugin implements ListenableEditingState.Listener {
    /** The view text is typed into. */
    public final View a;
    public final InputMethodManager b;
    /** The current input target; type 0 means none. */
    public TextInputTarget e = new TextInputTarget(0, 0);
    /** The current client's configuration. */
    public InputConfiguration f;
    public ListenableEditingState h;
    /** Whether input must be restarted. */
    public boolean i;
    public boolean p;
    /** The last cursor rect, in pixels. */
    public Rect m;
    /** The last edit state received. */
    public EditState o;

    public TextInputPlugin(View view) {
        this.a = view;
        this.b = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        this.h = new ListenableEditingState(null, view);
    }

    /** Clears the current client. */
    public void d() {
        h.e(this);
        f = null;
        e = new TextInputTarget(0, 0);
        m = null;
    }

    /** Updates the autofill session for the configuration; this stand-in keeps none. */
    public void e(InputConfiguration configuration) {
    }
}
