/*
 * Stand-in for the fugue library's Eithers: only the member that this project calls. Not the
 * library's code.
 */
package io.atlassian.fugue;

public final class Eithers {
    private Eithers() {
    }

    /**
     * The right value, or the left exception thrown.
     */
    public static <X extends Exception, A> A getOrThrow(final Either<X, A> either) throws X {
        if (either.isLeft()) {
            throw either.left().get();
        }
        return either.right().get();
    }
}
