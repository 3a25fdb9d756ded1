package com.calvodex.servicedesk.security.esapi;

public interface PushbackSequence<T> {

    /**
     * Pushback the provided char onto the input.
     *
     * @param c
     *            The char to push back onto the input
     */
    void pushback(T c);

    /**
     * Returns the index of the character that will be returned by a call to
     * next().
     *
     * @return the current index into the input
     */
    int index();

    /**
     * Is there another char available in this sequence?
     *
     * @return whether there is another char to be returned by the next() call
     */
    boolean hasNext();

    /**
     * Return the next char in the sequence.
     *
     * @return The next char in the sequence
     */
    T next();

    /**
     * Return the next char in the sequence as a hex value.
     *
     * @return The next char in the sequence as a hex digit
     */
    T nextHex();

    /**
     * Returns the next character in the sequence as an octal value.
     *
     * @return The next char in the sequence as an octal digit
     */
    T nextOctal();

    /**
     * Returns the next character in the sequence without consuming it.
     *
     * @return The next char in the sequence (which is the same char that will
     *         be returned from the next call to next())
     */
    T peek();

    /**
     * Checks the next character in the sequence without consuming it.
     *
     * @param match
     *            the character to compare with the next one
     * @return {@code true} if the next character in the stream matches the one
     *         provided in the match parameter; {@code false} otherwise
     */
    boolean peek(T match);

    /**
     * Set a mark at the current index.
     */
    void mark();

    /**
     * Reset the input stream to the mark previously set by a call to mark().
     */
    void reset();

    /**
     * Returns the remaining String from the current index.
     *
     * @return the remaining String
     */
    String remainder();
}
