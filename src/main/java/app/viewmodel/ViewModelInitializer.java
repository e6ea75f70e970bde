/*
 * Pairs a ViewModel class with the function that builds it from ViewModelExtras, so
 * ViewModelFactory can look it up. The constructor rejects nulls and stores the wildcard-typed
 * function under an unchecked cast to Function1<ViewModelExtras, T>.
 */
package app.viewmodel;

import androidx.lifecycle.ViewModel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ViewModelInitializer<T extends ViewModel> {
    private final Class<T> clazz;
    private final Function1<ViewModelExtras, T> initializer;

    public ViewModelInitializer(Class<T> clazz, Function1<? super ViewModelExtras, ? extends T> initializer) {
        Intrinsics.checkNotNullParameter(clazz, "clazz");
        Intrinsics.checkNotNullParameter(initializer, "initializer");
        this.clazz = clazz;
        this.initializer = (Function1<ViewModelExtras, T>) initializer;
    }

    public final Class<T> getClazz() {
        return this.clazz;
    }

    public final Function1<ViewModelExtras, T> getInitializer() {
        return this.initializer;
    }
}
