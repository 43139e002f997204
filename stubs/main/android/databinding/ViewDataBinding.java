/*
 * Stand-in for the data-binding runtime's ViewDataBinding (com.android.databinding:library, which no
 * package registry serves), written from what the app's generated binding
 * (databinding/DialogFragmentVersionUpdateBinding and its Impl) calls: inflate a binding layout and
 * create its binding, find the views the layout marks (mapBindings), and run the binding's
 * executeBindings on the main thread once it asks for a rebind.
 *
 * A binding layout is a plain layout whose root is tagged "layout/<layout name>_0" and whose bound
 * views are tagged "binding_<index>"; views known by id come in viewsWithIds. The binding of layout
 * <name> is the class <resource package>.databinding.<Name in camel case>BindingImpl, built with a
 * (DataBindingComponent, View) constructor.
 */
package android.databinding;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public abstract class ViewDataBinding implements Observable {
    private static final String LAYOUT_TAG_PREFIX = "layout/";
    private static final String BINDING_TAG_PREFIX = "binding_";

    /**
     * Layouts included in a binding layout. None of this app's binding layouts includes another, so
     * mapBindings is always given null and the type has nothing to hold.
     */
    public static class IncludedLayouts {
    }

    private final View mRoot;
    private final List<OnPropertyChangedCallback> mCallbacks = new ArrayList<>();
    private boolean mPendingRebind;
    private final Runnable mRebindRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (ViewDataBinding.this) {
                mPendingRebind = false;
            }
            executePendingBindings();
        }
    };

    /**
     * The component and the count of observed fields go unused: the app's binding observes no
     * fields (its onFieldChange answers false) and needs no component.
     */
    protected ViewDataBinding(Object bindingComponent, View root, int localFieldCount) {
        mRoot = root;
    }

    public View getRoot() {
        return mRoot;
    }

    public abstract void invalidateAll();

    public abstract boolean hasPendingBindings();

    public abstract boolean setVariable(int variableId, Object value);

    protected abstract boolean onFieldChange(int localFieldId, Object object, int fieldId);

    protected abstract void executeBindings();

    /**
     * Runs the bindings now when anything is pending. Call it on the main thread.
     */
    public void executePendingBindings() {
        if (hasPendingBindings()) {
            executeBindings();
        }
    }

    /**
     * Schedules one executePendingBindings on the main thread; requests made before it runs share
     * it.
     */
    protected void requestRebind() {
        synchronized (this) {
            if (mPendingRebind) {
                return;
            }
            mPendingRebind = true;
        }
        new Handler(Looper.getMainLooper()).post(mRebindRunnable);
    }

    /**
     * Keeps this binding on its root view, so binding the same root again gives this binding back.
     */
    protected void setRootTag(View root) {
        root.setTag(this);
    }

    @Override
    public synchronized void addOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mCallbacks.add(callback);
    }

    @Override
    public synchronized void removeOnPropertyChangedCallback(OnPropertyChangedCallback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Tells the registered callbacks that the bindable property fieldId has changed.
     */
    public void notifyPropertyChanged(int fieldId) {
        List<OnPropertyChangedCallback> callbacks;
        synchronized (this) {
            callbacks = new ArrayList<>(mCallbacks);
        }
        for (OnPropertyChangedCallback callback : callbacks) {
            callback.onPropertyChanged(this, fieldId);
        }
    }

    /**
     * Inflates the binding layout layoutId as LayoutInflater.inflate does and binds its root.
     */
    protected static ViewDataBinding inflateInternal(LayoutInflater inflater, int layoutId,
            ViewGroup parent, boolean attachToParent, Object bindingComponent) {
        View view = inflater.inflate(layoutId, parent, attachToParent);
        // Attached, inflate answers the parent: the layout's root is then its last child.
        View root = attachToParent ? parent.getChildAt(parent.getChildCount() - 1) : view;
        return bind(bindingComponent, root, layoutId);
    }

    /**
     * The binding of root, the root view of binding layout layoutId: the one already kept on it, else
     * a new one of the layout's binding class.
     */
    protected static ViewDataBinding bind(Object bindingComponent, View root, int layoutId) {
        Object tag = root.getTag();
        if (tag instanceof ViewDataBinding) {
            return (ViewDataBinding) tag;
        }
        String layoutName = root.getResources().getResourceEntryName(layoutId);
        if (!(LAYOUT_TAG_PREFIX + layoutName + "_0").equals(tag)) {
            throw new IllegalArgumentException("View " + root + " is not the root of binding layout "
                    + layoutName + " (tag " + tag + ")");
        }
        StringBuilder className = new StringBuilder(
                root.getResources().getResourcePackageName(layoutId)).append(".databinding.");
        for (String word : layoutName.split("_")) {
            if (!word.isEmpty()) {
                className.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        className.append("BindingImpl");
        try {
            return (ViewDataBinding) Class.forName(className.toString())
                    .getConstructor(DataBindingComponent.class, View.class)
                    .newInstance((DataBindingComponent) bindingComponent, root);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Binding " + className + " failed", e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No binding " + className + " for layout " + layoutName, e);
        }
    }

    /**
     * The views of the layout under root by binding index: each tagged view at the index its tag
     * names, each other view whose id viewsWithIds holds at that index. Index 0 is the root.
     */
    protected static Object[] mapBindings(DataBindingComponent bindingComponent, View root,
            int numBindings, IncludedLayouts includes, SparseIntArray viewsWithIds) {
        Object[] bindings = new Object[numBindings];
        mapBindings(root, bindings, viewsWithIds);
        return bindings;
    }

    private static void mapBindings(View view, Object[] bindings, SparseIntArray viewsWithIds) {
        int index = -1;
        Object tag = view.getTag();
        if (tag instanceof String) {
            String text = (String) tag;
            if (text.startsWith(LAYOUT_TAG_PREFIX) || text.startsWith(BINDING_TAG_PREFIX)) {
                index = Integer.parseInt(text.substring(text.lastIndexOf('_') + 1));
            }
        }
        if (index < 0 && viewsWithIds != null && view.getId() != View.NO_ID) {
            index = viewsWithIds.get(view.getId(), -1);
        }
        if (index >= 0) {
            bindings[index] = view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                mapBindings(group.getChildAt(i), bindings, viewsWithIds);
            }
        }
    }
}
