/*
 * Stand-in for the fugue library's Either: a small working replacement, right-biased, with only
 * the members that this project calls. Not the library's code.
 */
package io.atlassian.fugue;

import java.util.NoSuchElementException;
import java.util.function.Function;

public final class Either<L, R> {
    private final boolean isLeft;
    private final L left;
    private final R right;

    private Either(final boolean isLeft, final L left, final R right) {
        this.isLeft = isLeft;
        this.left = left;
        this.right = right;
    }

    public static <L, R> Either<L, R> left(final L value) {
        return new Either<>(true, value, null);
    }

    public static <L, R> Either<L, R> right(final R value) {
        return new Either<>(false, null, value);
    }

    public boolean isLeft() {
        return isLeft;
    }

    public boolean isRight() {
        return !isLeft;
    }

    public <B> Either<L, B> map(final Function<? super R, ? extends B> f) {
        return isLeft ? Either.left(left) : Either.right(f.apply(right));
    }

    public <B> Either<L, B> flatMap(final Function<? super R, Either<L, B>> f) {
        return isLeft ? Either.left(left) : f.apply(right);
    }

    public Projection<L> left() {
        return new Projection<>(isLeft, left);
    }

    public Projection<R> right() {
        return new Projection<>(!isLeft, right);
    }

    /**
     * One side of an Either; get() fails when the Either holds the other side.
     */
    public static final class Projection<A> {
        private final boolean present;
        private final A value;

        private Projection(final boolean present, final A value) {
            this.present = present;
            this.value = value;
        }

        public A get() {
            if (!present) {
                throw new NoSuchElementException("This side of the Either is empty");
            }
            return value;
        }
    }
}
