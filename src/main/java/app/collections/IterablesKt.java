/*
 * Collects a Kotlin Sequence into Java collections. toCollection drains the sequence's iterator
 * into a given collection, toMutableList uses it with a new ArrayList, and toList passes that list
 * to CollectionsKt.optimizeReadOnlyList. Each method rejects null arguments through Intrinsics
 * before iterating.
 */
package app.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.sequences.Sequence;

class IterablesKt {
    /**
     * Appends all elements yielded from [sequence] to the given [destination] collection.
     */
    public static final <T, C extends Collection<? super T>> C toCollection(Sequence<? extends T> sequence, C destination) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(destination, "destination");
        Iterator<? extends T> it = sequence.iterator();
        while (it.hasNext()) {
            T item = it.next();
            destination.add(item);
        }
        return destination;
    }


    public static <T> List<T> toList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return CollectionsKt.optimizeReadOnlyList(toMutableList(sequence));
    }

    /**
     * Returns a [MutableList] filled with all elements of this sequence.
     */
    public static final <T> List<T> toMutableList(Sequence<? extends T> sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        return toCollection(sequence, new ArrayList<T>());
    }
}
