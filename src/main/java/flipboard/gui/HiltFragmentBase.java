/*
 * Makes a fragment use Hilt for its context, its layout inflater and its default view-model
 * factory, and injects the fragment's dependencies through the generated FragmentComponent. Both
 * onAttach overloads run the same steps in order: build the wrapped context, then inject. The
 * injected flag means only the first of them injects. The component manager is created lazily
 * under a lock and is shared by generatedComponent and inject. getContext returns the wrapped
 * context, which is built on first use from the platform context.
 */
package flipboard.gui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.view.LayoutInflater;

import androidx.lifecycle.ViewModelProvider;

import dagger.hilt.android.flags.FragmentGetContextFix;
import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.FragmentComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.Preconditions;
import dagger.hilt.internal.UnsafeCasts;
import fragment.BaseFragment;

/**
 * Fragment base that routes its context, layout inflater and view-model factory through Hilt's
 * FragmentComponentManager, and injects itself once on attach.
 */
public abstract class HiltFragmentBase extends BaseFragment implements GeneratedComponentManagerHolder {
    /**
     * Built once from super.getContext() and reused after that. onAttach(Activity) compares its
     * activity with this context's activity.
     */
    private ContextWrapper componentContext;
    /**
     * Read at the same moment as componentContext. When true, getContext still builds and returns
     * the wrapper even though the platform context is null.
     */
    private boolean getContextFixDisabled;
    /**
     * Volatile so that the unlocked null check in componentManager() sees a fully built manager
     * that another thread published.
     */
    private volatile FragmentComponentManager componentManager;
    private final Object lock = new Object();
    /**
     * Set before the injection call, so a second onAttach on the same instance skips injection.
     */
    private boolean injected = false;
    /**
     * Does nothing after the first successful call. It needs super.getContext() to be available
     * for the wrapper to be useful.
     */
    private void initializeContext() {
        if (componentContext == null) {
            componentContext = FragmentComponentManager.createContextWrapper(super.getContext(), this);
            getContextFixDisabled = FragmentGetContextFix.isFragmentGetContextFixDisabled(super.getContext());
        }
    }

    @Override
    public final Object generatedComponent() {
        return componentManager().generatedComponent();
    }

    public final FragmentComponentManager componentManager() {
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

    /**
     * Hook that subclasses can override to supply another manager. componentManager() calls it at
     * most once per instance, inside the lock.
     */
    protected FragmentComponentManager createComponentManager() {
        return new FragmentComponentManager(this);
    }

    /**
     * Casts the generated component to FragmentComponent and this fragment to FragmentInjector
     * without a runtime check, then lets the component fill in the fragment's fields.
     */
    protected void inject() {
        if (!injected) {
            injected = true;
            FragmentComponent fragmentComponent = (FragmentComponent) generatedComponent();
            FragmentInjector fragmentInjector = UnsafeCasts.unsafeCast(this);

            fragmentComponent.inject(fragmentInjector);
        }
    }

    @Override
    public Context getContext() {
        // Before attach this returns null unless getContextFixDisabled was set. Otherwise it lazily
        // builds the wrapped context and returns it.
        if (super.getContext() == null && !getContextFixDisabled) {
            return null;
        } else {
            initializeContext();
            return componentContext;
        }

    }

    @Override
    public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
        // Wraps the factory from the superclass, so Hilt view models get their bindings and other
        // view models fall back to the base factory.
        return DefaultViewModelFactories.getFragmentFactory(this, super.getDefaultViewModelProviderFactory());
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
        // Cloning the inflater gives views inflated by this fragment the Hilt-wrapped context
        // instead of the plain one.
        return inflater.cloneInContext(FragmentComponentManager.createContextWrapper(inflater, this));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws IllegalStateException when an earlier attach built the wrapper for a different
        // activity, which means one instance was attached to two hosts.
        Preconditions.checkState(
                componentContext == null
                        || FragmentComponentManager.findActivity(componentContext) == activity,
                "onAttach called multiple times with different Context! Hilt Fragments"
                        + " should not be retained.");
        initializeContext();
        inject();
    }

}
