/*
 * Implements the version-update dialog binding: it finds the views by index, wires both buttons to
 * click callbacks and sets the later button's visibility from the dialog's isUpdateMandatory.
 * Changes are tracked in mDirtyFlags, where bit 0x1 marks a new dialog and bit 0x2 a full
 * invalidation. setDialog and invalidateAll set these bits and request a rebind, and
 * executeBindings later reads and clears them. Clicks reach _internalCallbackOnClick with source
 * id 1 or 2, which calls whichever fragment is current at click time.
 */
package com.obririo.powerinlock.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.obririo.powerinlock.R;

public class DialogFragmentVersionUpdateBindingImpl extends DialogFragmentVersionUpdateBinding implements com.obririo.powerinlock.generated.callback.OnClickListener.Listener {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new android.util.SparseIntArray();
        // The title has no binding expression, so it is located by its id and stored at index 3 of
        // the bindings array.
        sViewsWithIds.put(R.id.title, 3);
    }
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @Nullable
    private final android.view.View.OnClickListener mCallback1;
    @Nullable
    private final android.view.View.OnClickListener mCallback2;
    // Dirty flag value
    private long mDirtyFlags = -1L;
    public DialogFragmentVersionUpdateBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 4 is the size of the bindings array: 0 is the root FrameLayout, 1 the later button, 2
        // the now button and 3 the title.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private DialogFragmentVersionUpdateBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[3]
            , (android.widget.Button) bindings[1]
            , (android.widget.Button) bindings[2]
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.updateLaterButton.setTag(null);
        this.updateNowButton.setTag(null);
        setRootTag(root);
        // listeners
        mCallback1 = new com.obririo.powerinlock.generated.callback.OnClickListener(this, 1);
        mCallback2 = new com.obririo.powerinlock.generated.callback.OnClickListener(this, 2);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so a pending 0x1 is folded into the full pass; 0x2
                // alone already makes executeBindings redo both the listeners and the visibility.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 1 is the id of the dialog variable; any other id is refused by returning false.
        if (1 == variableId) {
            setDialog((com.obririo.powerinlock.dialogfragments.VersionUpdateDialogFragment) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setDialog(@Nullable com.obririo.powerinlock.dialogfragments.VersionUpdateDialogFragment Dialog) {
        this.mDialog = Dialog;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are bound, since the local field count is 0, so no field change
        // triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            // Copying and zeroing the flags under the lock means that a change made while this
            // pass runs sets a flag again and gets a rebind of its own.
            mDirtyFlags = 0;
        }
        com.obririo.powerinlock.dialogfragments.VersionUpdateDialogFragment dialog = mDialog;
        boolean dialogIsUpdateMandatory = false;
        int dialogIsUpdateMandatoryViewGONEViewVISIBLE = 0;
        // For example, after construction the flags are 0x2, so the listeners are set and the
        // visibility is computed; a later setDialog sets 0x1, which redoes only the visibility. A
        // null dialog counts as not mandatory.
        if ((dirtyFlags & 0x3L) != 0) {
                if (dialog != null) {
                    // read dialog.isUpdateMandatory
                    dialogIsUpdateMandatory = dialog.isUpdateMandatory();
                }

                // read GeneralBindingAdapters.convertBooleanToVisibility(!dialog.isUpdateMandatory)
                dialogIsUpdateMandatoryViewGONEViewVISIBLE = com.obririo.powerinlock.binding.GeneralBindingAdapters.convertBooleanToVisibility(!dialogIsUpdateMandatory);
        }
        if ((dirtyFlags & 0x2L) != 0) {
            this.updateLaterButton.setOnClickListener(mCallback1);
            this.updateNowButton.setOnClickListener(mCallback2);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.updateLaterButton.setVisibility(dialogIsUpdateMandatoryViewGONEViewVISIBLE);
        }
    }

    public final void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0) {
        com.obririo.powerinlock.dialogfragments.VersionUpdateDialogFragment dialog = mDialog;
        // dialog != null
        boolean dialogJavaLangObjectNull = false;

        switch(sourceId) {
            case 1: {
                // dialog != null
                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {
                    dialog.onUpdateLaterButtonClicked();
                }
                break;
            }
            case 2: {
                // dialog != null
                dialogJavaLangObjectNull = (dialog) != (null);
                if (dialogJavaLangObjectNull) {
                    dialog.onUpdateNowButtonClicked();
                }
                break;
            }
        }
    }
}
