/*
 * Holds a single mutable ViewModelStore reference that callers set and read.
 */
package app.tasks;

import androidx.lifecycle.ViewModelStore;

public final class ViewModelStoreHolder {
    public ViewModelStore store;
}
