/*
 * Eager, copy-based mapping over lists: each factory copies its input, map applies the mapper to
 * every item at once and returns a new ListMapper, and the terminal calls return fresh
 * collections.
 */
package net.quaritor.mobicontrol.util.func.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.util.func.functions.Mapper;

/**
 * A list of items mapped one by one: {@code ListMapper.of(items).map(mapper).toList()}.
 */
public final class ListMapper<T> {
    private final List<T> items;

    private ListMapper(final List<T> items) {
        this.items = items;
    }

    public static <T> ListMapper<T> of(final T[] items) {
        // Copying out of Arrays.asList detaches the list from the array, so later changes to the
        // array are not seen.
        return new ListMapper<>(new ArrayList<>(Arrays.asList(items)));
    }

    public static <T> ListMapper<T> of(final Iterable<? extends T> items) {
        final List<T> list = new ArrayList<>();
        for (final T item : items) {
            list.add(item);
        }
        return new ListMapper<>(list);
    }

    public <OUT> ListMapper<OUT> map(final Mapper<OUT, ? super T> mapper) {
        final List<OUT> mapped = new ArrayList<>(items.size());
        for (final T item : items) {
            mapped.add(mapper.map(item));
        }
        return new ListMapper<>(mapped);
    }

    public List<T> toList() {
        return new ArrayList<>(items);
    }

    public Set<T> toSet() {
        // Duplicates collapse while first-seen order stays: [b, a, b] gives {b, a}.
        return new LinkedHashSet<>(items);
    }
}
