package com.calvodex.servicedesk.security.esapi;

public interface Encoder {

    /**
     * Decodes for HTML
     *
     *
     * @param input
     *            the text to decode for HTML (stored text)
     * @return input decoded for use in an HTML
     *
     */
    String decodeForHTML(String input);


    /**
     * Encodes for XML.
     *
     *
     * @param input
     *            the text to encode for XML
     * @return input encoded for use in XML
     *
     */
    String encodeForXML(String input);

}
