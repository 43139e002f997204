/*
 * Wraps a click so that it reaches a Listener together with the sourceId fixed at construction.
 * One Listener can then serve many views and tell them apart by that int instead of by the View
 * passed in.
 */
package com.obririo.powerinlock.generated.callback;

public final class OnClickListener implements android.view.View.OnClickListener {
    final com.obririo.powerinlock.generated.callback.OnClickListener.Listener mListener;
    final int mSourceId;
    public OnClickListener(com.obririo.powerinlock.generated.callback.OnClickListener.Listener listener, int sourceId) {
        mListener = listener;
        mSourceId = sourceId;
    }
    @Override
    public void onClick(android.view.View callbackArg_0) {
        // The View argument is passed through unchanged along with the stored id, so the listener
        // gets both the fixed id and the view that was clicked.
        mListener._internalCallbackOnClick(mSourceId, callbackArg_0);
    }
    public interface Listener {
        void _internalCallbackOnClick(int sourceId , android.view.View callbackArg_0);
    }
}
