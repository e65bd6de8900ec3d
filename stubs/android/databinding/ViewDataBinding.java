package android.databinding;

import android.view.View;

/**
 * Stand-in for the data-binding runtime's base class (com.android.databinding:library is not
 * served): a binding holds the root view of the layout it was made from.
 */
public abstract class ViewDataBinding {
    private final View root;

    /**
     * The library's constructor also takes a binding component and a field count.
     */
    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
