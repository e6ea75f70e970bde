/*
 * Checks that toList, toMutableList and toCollection copy a Kotlin sequence in its order. once
 * wraps each sequence with constrainOnce, whose second iterator() throws IllegalStateException.
 * assertConsumed relies on that throw to show the copy iterated the source, and did so through its
 * single allowed pass.
 */
package app.collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.junit.Test;

public class IterablesKtTest {

    private static Sequence<String> once(String... items) {
        return SequencesKt.constrainOnce(SequencesKt.sequenceOf(items));
    }

    private static void assertConsumed(Sequence<String> sequence) {
        try {
            sequence.iterator();
            fail("iterated twice");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void copiesASequenceInOrderConsumingItOnce() {
        Sequence<String> list = once("c", "a", "b");
        assertEquals(Arrays.asList("c", "a", "b"), IterablesKt.toList(list));
        assertConsumed(list);

        Sequence<String> mutable = once("c", "a");
        List<String> copy = IterablesKt.toMutableList(mutable);
        // The list from toMutableList must accept add.
        copy.add("b");
        assertEquals(Arrays.asList("c", "a", "b"), copy);
        assertConsumed(mutable);

        Sequence<String> appended = once("a", "b");
        List<String> destination = new ArrayList<>(Arrays.asList("z"));
        // toCollection returns the very destination passed in, with the sequence appended after
        // its existing "z".
        assertSame(destination, IterablesKt.toCollection(appended, destination));
        assertEquals(Arrays.asList("z", "a", "b"), destination);
        assertConsumed(appended);
    }
}
