// Stand-in for the Flutter engine's editing state, used so the app's code can run.
package io.flutter.plugin.editing;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

import systemchannels.EditState;

public class ListenableEditingState {
    /** Marks an object that listens to an editing state; nothing here calls it back. */
    public interface Listener {
    }

    private final View view;
    private final List<Listener> listeners = new ArrayList<>();
    private String text = "";
    private int composingStart = -1;
    private int composingEnd = -1;

    public ListenableEditingState(EditState initial, View view) {
        this.view = view;
        if (initial != null) {
            f(initial);
        }
    }

    public void a(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void e(Listener listener) {
        listeners.remove(listener);
    }

    public void f(EditState state) {
        text = state.text == null ? "" : state.text;
        composingStart = state.composingStart;
        composingEnd = state.composingEnd;
    }

    public View getView() {
        return view;
    }

    public List<Listener> getListeners() {
        return listeners;
    }

    public String getText() {
        return text;
    }

    public int getComposingStart() {
        return composingStart;
    }

    public int getComposingEnd() {
        return composingEnd;
    }
}
