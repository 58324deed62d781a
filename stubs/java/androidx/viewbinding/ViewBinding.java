// Stand-in for androidx.viewbinding:viewbinding (ViewBinding), which is not served here.
// Written from its callers: the generated *Binding classes of the demo app.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/**
 * A class that binds the views of one layout; getRoot gives the layout's root view.
 */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
