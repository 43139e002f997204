package com.obririo.powerinlock.fragments.lockinitialization;

/**
 * The lock initialization activity uses fragments that implement this interface. When BackPressed()
 * is called on the fragment, the fragment will call this function instead of actually pressing
 * back - this allows the fragment to change the fragment back stack (i.e to show the previous
 * fragment only, and not skip multiple fragments due to fragment layering).
 */
public interface LockInitializationFragment {
    /**
     * Called on the current fragment when the back button is pressed. This function must call the
     * backstack with the desired pops etc.
     */
    public abstract void onBackPressed();
}
