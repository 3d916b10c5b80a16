package net.quaritor.mobicontrol.util.func.collections;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.quaritor.mobicontrol.util.func.functions.Mapper;

/**
 * A list to map item by item.
 */
public final class ListMapper<T> {
    private final List<T> items;

    private ListMapper(final List<T> items) {
        this.items = items;
    }

    public static <T> ListMapper<T> from(final List<T> items) {
        return new ListMapper<>(items);
    }

    public <OUT> ListMapper<OUT> map(final Mapper<OUT, T> mapper) {
        final List<OUT> mapped = new ArrayList<>(items.size());
        for (final T item : items) {
            mapped.add(mapper.map(item));
        }
        return new ListMapper<>(mapped);
    }

    public Set<T> toSet() {
        return new LinkedHashSet<>(items);
    }
}
