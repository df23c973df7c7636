package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import fragment.BaseFragment;

import jl.f_2;

import ml.c_2;
import ml.d_2;
import ml.e_2;

/**
 * Fragment base that routes its context, layout inflater and view-model factory through f_2, and
 * injects itself once on attach.
 */
public abstract class HiltFragmentBase extends BaseFragment implements c_2 {
    private ContextWrapper componentContext;
    private boolean contextInjected;
    private volatile f_2 componentManager;
    private final Object lock = new Object();
    private boolean injected = false;
    /**
     * Runs its body at most once, because componentContext is never replaced once it is set.
     */
    private void initializeContext() {
        if (componentContext == null) {
            componentContext = f_2.b(super.getContext(), this);
            contextInjected = fl.a_2.a(super.getContext());
        }
    }

    @Override
    public final Object y() {
        return this.getComponentManager().y();
    }

    /**
     * The volatile field lets other threads see the fully created manager once the locked check
     * has published it.
     */
    public final f_2 getComponentManager() {
        // Lazily created with double-checked locking
        if (componentManager == null) {
            synchronized (lock) {
                if (componentManager == null) {
                    componentManager = createComponentManager();
                }
            }
        }

        return componentManager;
    }

    protected f_2 createComponentManager() {
        return new f_2(this);
    }

    protected void inject() {
        // Both onAttach overloads call this method. The flag makes injection happen at most once.
        if (!injected) {
            injected = true;
            FragmentComponent fragmentComponent = ((FragmentComponent) this.y());
            FragmentInjector fragmentInjector = (FragmentInjector) e_2.a(this);

            fragmentComponent.inject(fragmentInjector);
        }
    }

    @Override
    public Context getContext() {
        // Before attach this returns null unless contextInjected was set. Otherwise it lazily
        // builds the wrapped context and returns it.
        if (super.getContext() == null && !contextInjected) {
            return null;
        } else {
            initializeContext();
            return componentContext;
        }

    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        return il.a_2.b(this, super.getDefaultViewModelProviderFactory());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        initializeContext();
        inject();
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle bundle) {
        LayoutInflater inflater = super.onGetLayoutInflater(bundle);
        // Cloning the inflater gives views inflated by this fragment the f_2-wrapped context
        // instead of the plain one.
        return inflater.cloneInContext(f_2.c(inflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails if the fragment is attached again to an activity other than the one its existing
        // component context wraps.
        d_2.c(
                componentContext == null
                        || f_2.d(componentContext) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        initializeContext();
        inject();
    }

}
