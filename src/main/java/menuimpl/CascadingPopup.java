package menuimpl;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup showing a menu and the submenus opened from it, outermost first.
 */
public class CascadingPopup {
    /**
     * Bound to the main looper, so posted hover actions run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<ShownMenu> showingMenus = new ArrayList<>();
}
