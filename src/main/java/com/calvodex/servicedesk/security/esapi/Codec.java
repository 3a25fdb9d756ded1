package com.calvodex.servicedesk.security.esapi;

/**
 * The Codec interface defines a set of methods for encoding and decoding
 * application level encoding schemes, such as HTML entity encoding and
 * percent encoding (aka URL encoding). Codecs are used in output encoding and
 * canonicalization.
 *
 */
public interface Codec<T>  {

    /**
     * Encode data for use in the intended adapter.
     *
     * @param immune
     *            Characters that should not be encoded
     * @param input
     *            the String to encode for the intended adapter
     *
     * @return input encoded for use in the intended adapter
     *
     */
    String encode(char[] immune, String input);

    /**
     * Encodes a single character.
     *
     * @param immune
     *            Characters that should not be encoded
     * @param c
     *            the Character to encode for the intended adapter
     *
     * @return the Character encoded for use in the intended adapter
     *
     */
    String encodeCharacter(char[] immune, Character c);

    /**
     * Encodes a single code point.
     */
    String encodeCharacter(char[] immune, int codePoint);

    /**
     * Decode a String that has been encoded using the encoding scheme of the
     * implementing class. The decoding is intended to be applied to any input
     * that contains special characters that has been encoded for a specific
     * adapter for the purpose of canonicalization.
     *
     * @param input
     *            the String that has been encoded using the encoding scheme of
     *            the implementing class
     * @return the decoded String
     */
    String decode(String input);

    /**
     * Decode a single character that has been encoded. The decoding is intended
     * to be applied to any single-character input that has been encoded with
     * the {@code encodeCharacter()} method of the implementing class.
     *
     * @param input
     *            a PushbackSequence containing the character to be decoded
     * @return the single character corresponding to the encoded character.
     */

    T decodeCharacter(PushbackSequence<T> input);

    String getHexForNonAlphanumeric(char c);

    String getHexForNonAlphanumeric(int codePoint);

    String toOctal(char c);

    String toHex(char c);

    String toHex(int codePoint);

   boolean containsCharacter(char c, char[] array);
}
