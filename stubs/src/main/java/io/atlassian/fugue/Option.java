/*
 * Stand-in for the fugue library's Option: a small working replacement holding at most one value,
 * with only the members that this project calls. Not the library's code.
 */
package io.atlassian.fugue;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public final class Option<A> implements Iterable<A> {
    private static final Option<Object> NONE = new Option<>(null);

    private final A value;

    private Option(final A value) {
        this.value = value;
    }

    public static <A> Option<A> some(final A value) {
        return new Option<>(Objects.requireNonNull(value, "some() takes a value"));
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> fromOptional(final Optional<A> optional) {
        return optional.map(Option::some).orElseGet(Option::none);
    }

    public boolean isEmpty() {
        return value == null;
    }

    public <X extends Throwable> A getOrThrow(final Supplier<X> exception) throws X {
        if (isEmpty()) {
            throw exception.get();
        }
        return value;
    }

    public A getOrElse(final A other) {
        return isEmpty() ? other : value;
    }

    public A getOr(final Supplier<? extends A> other) {
        return isEmpty() ? other.get() : value;
    }

    public <B> Option<B> map(final Function<? super A, ? extends B> f) {
        return isEmpty() ? none() : some(f.apply(value));
    }

    public void foreach(final Consumer<? super A> effect) {
        if (!isEmpty()) {
            effect.accept(value);
        }
    }

    @Override
    public Iterator<A> iterator() {
        return isEmpty() ? Collections.<A>emptyIterator() : Collections.singleton(value).iterator();
    }

    /**
     * A left of the contained value, or a right of the supplied one when empty. The supplier is
     * called here, so whatever it throws reaches the caller.
     */
    public <X> Either<A, X> toLeft(final Supplier<X> right) {
        return isEmpty() ? Either.right(right.get()) : Either.left(value);
    }

    public Optional<A> toOptional() {
        return Optional.ofNullable(value);
    }

    @Override
    public boolean equals(final Object o) {
        return this == o || (o instanceof Option && Objects.equals(value, ((Option<?>) o).value));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return isEmpty() ? "none()" : "some(" + value + ")";
    }
}
