/*
 * Stand-in for support-v13's FragmentPagerAdapter, which no registry serves at any version: a small
 * working replacement over android.app.FragmentManager, written from what its subclasses call
 * (getCount, getItem, getPageTitle). Each page fragment is added to the pager once and then
 * detached and re-attached as the pager pages. Only the shown page gets its menu, and it is told it
 * is visible once it is attached, because the app's pages use getActivity() on that hint.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private FragmentTransaction transaction;
    private Fragment primaryItem;
    private Fragment pendingVisible;

    public FragmentPagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    /**
     * Builds the fragment for a page the first time the pager shows it.
     */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        // The library adapter builds this tag from getItemId(position), which subclasses may
        // override, while this stub always uses the raw position with its own prefix.
        String tag = "pager:" + container.getId() + ":" + position;
        Fragment fragment = fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            transaction.attach(fragment);
        } else {
            fragment = getItem(position);
            transaction.add(container.getId(), fragment, tag);
        }
        if (fragment != primaryItem) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != primaryItem) {
            if (primaryItem != null) {
                primaryItem.setMenuVisibility(false);
                primaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            primaryItem = fragment;
            // The library adapter sets the visible hint to true right here, while this stub holds
            // it back until the fragment is added.
            pendingVisible = fragment;
            showPendingVisible();
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
        showPendingVisible();
    }

    private void showPendingVisible() {
        if (pendingVisible != null && pendingVisible.isAdded()) {
            Fragment fragment = pendingVisible;
            pendingVisible = null;
            fragment.setUserVisibleHint(true);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
