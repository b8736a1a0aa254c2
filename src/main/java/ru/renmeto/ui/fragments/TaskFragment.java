/*
 * Starts a subclass's fireTask only once the fragment is both attached and visible, then marks it
 * fired so later visibility changes don't repeat it. setUserVisibleHint covers a hint that arrives
 * after attachment. onActivityCreated covers attachment after a visible hint, or attachment when
 * no hint was ever given. setTaskFired can rearm it.
 */
package ru.renmeto.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;

public abstract class TaskFragment extends Fragment {
    protected boolean isNowVisible;
    protected boolean isTaskFired;
    protected boolean isVisibleHintCalled;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        isNowVisible = isVisibleToUser;

        if (isVisibleToUser && isAdded() && !isTaskFired) {
            fireTask();
            isTaskFired = true;
        }
        isVisibleHintCalled = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if ((!isVisibleHintCalled || isNowVisible) && isAdded() && !isTaskFired) {
            fireTask();
            isTaskFired = true;
        }
    }

    public boolean isTaskFired() {
        return isTaskFired;
    }

    public void setTaskFired(boolean taskFired) {
        isTaskFired = taskFired;
    }

    protected abstract void fireTask();
}
