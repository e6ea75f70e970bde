/*
 * Creates ViewModels by matching the requested class exactly against a fixed array of initializers
 * and calling the match with the extras.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.internal.Intrinsics;

public final class ViewModelFactory implements ViewModelProvider.Factory {
    private final ViewModelInitializer<?>[] initializers;

    public ViewModelFactory(ViewModelInitializer<?>... initializers) {
        Intrinsics.checkNotNullParameter(initializers, "initializers");
        this.initializers = initializers;
    }

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass, ViewModelExtras extras) {
        Intrinsics.checkNotNullParameter(modelClass, "modelClass");
        Intrinsics.checkNotNullParameter(extras, "extras");
        ViewModel viewModel = null;
        // The loop does not stop at a match, so with duplicate classes the last initializer wins.
        // A subclass never matches its parent's entry. A result that is not a ViewModel resets the
        // choice to null, which leads to the IllegalArgumentException below.
        for (ViewModelInitializer init: initializers) {
            if (Intrinsics.areEqual(init.getClazz(), modelClass)) {
                Object invoke = init.getInitializer().invoke(extras);
                viewModel = (invoke instanceof ViewModel) ? (ViewModel) invoke : null;
            }
        }
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        }
        return (T) viewModel;
    }
}
