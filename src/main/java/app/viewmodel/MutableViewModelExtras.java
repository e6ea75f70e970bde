/*
 * A ViewModelExtras whose entries can be added after construction. The no-argument constructor
 * passes flag 1 to the synthetic constructor, which substitutes ViewModelExtras.Empty.INSTANCE.
 * The main constructor copies the initial extras' map entries into this object's map.
 */
package app.viewmodel;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class MutableViewModelExtras extends ViewModelExtras {
    public MutableViewModelExtras() {
        this(null, 1, null);
    }

    public MutableViewModelExtras(ViewModelExtras initialExtras) {
        Intrinsics.checkNotNullParameter(initialExtras, "initialExtras");
        getMap().putAll(initialExtras.getMap());
    }

    public MutableViewModelExtras(ViewModelExtras viewModelExtras, int i, DefaultConstructorMarker defaultMarker) {
        this((i & 1) != 0 ? ViewModelExtras.Empty.INSTANCE : viewModelExtras);
    }

    public final <T> void put(ViewModelExtras.ExtrasKey<T> key, T value) {
        Intrinsics.checkNotNullParameter(key, "key");
        getMap().put(key, value);
    }
}
