/*
 * Declares the binding for the version-update dialog layout, holding its title text, its two
 * update buttons and the dialog fragment bound as its variable. The static inflate and bind
 * methods pass the layout id to the data binding runtime, which builds the concrete subclass. In
 * that subclass, setDialog stores the fragment and schedules a rebind.
 */
package com.obririo.powerinlock.databinding;

import android.databinding.Bindable;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obririo.powerinlock.R;
import com.obririo.powerinlock.dialogfragments.VersionUpdateDialogFragment;

public abstract class DialogFragmentVersionUpdateBinding extends ViewDataBinding {
  @NonNull
  public final TextView title;

  @NonNull
  public final Button updateLaterButton;

  @NonNull
  public final Button updateNowButton;

  /**
   * The bindings for button visibility and click handling read this field, and it may be null
   * until setDialog is called.
   */
  @Bindable
  protected VersionUpdateDialogFragment mDialog;

  protected DialogFragmentVersionUpdateBinding(Object _bindingComponent, View _root,
      int _localFieldCount, TextView title, Button updateLaterButton, Button updateNowButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.title = title;
    this.updateLaterButton = updateLaterButton;
    this.updateNowButton = updateNowButton;
  }

  public abstract void setDialog(@Nullable VersionUpdateDialogFragment dialog);

  @Nullable
  public VersionUpdateDialogFragment getDialog() {
    return mDialog;
  }

  @NonNull
  public static DialogFragmentVersionUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses the default binding component; with attachToRoot false, root only supplies the layout
    // parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogFragmentVersionUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return (DialogFragmentVersionUpdateBinding)ViewDataBinding.inflateInternal(inflater, R.layout.dialog_fragment_version_update, root, attachToRoot, component);
  }

  @NonNull
  public static DialogFragmentVersionUpdateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static DialogFragmentVersionUpdateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates without a parent, so the caller must attach the returned root view.
    return (DialogFragmentVersionUpdateBinding)ViewDataBinding.inflateInternal(inflater, R.layout.dialog_fragment_version_update, null, false, component);
  }

  /**
   * Wraps a view already inflated from dialog_fragment_version_update instead of inflating a new
   * one.
   */
  public static DialogFragmentVersionUpdateBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static DialogFragmentVersionUpdateBinding bind(@NonNull View view,
      @Nullable Object component) {
    return (DialogFragmentVersionUpdateBinding)bind(component, view, R.layout.dialog_fragment_version_update);
  }
}
