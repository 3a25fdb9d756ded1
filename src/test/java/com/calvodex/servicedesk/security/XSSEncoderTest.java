/*
 * Feeds one string holding tags, quotes, an ampersand, a hash, a slash, a space and a non-ASCII
 * letter to each XSSEncoder method and compares the exact output. The expected strings thereby
 * record which characters each output context escapes. decodeHTML is checked as the inverse on a
 * mix of decimal, hex and named entities, and getEscapedMailContent under two flag settings.
 */
package com.calvodex.servicedesk.security;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class XSSEncoderTest {

    private static final String HOSTILE = "<script>alert('x#1')</script>&\"/ é";
    private final XSSEncoder encoder = XSSEncoder.getInstance();

    @Test
    void eachEncoderNeutralisesAHostileString() throws Exception {
        assertEquals("&lt;script&gt;alert(&#39;x#1&#39;)&lt;/script&gt;&amp;&#34;/ é", encoder.encodeHTML(HOSTILE));
        // Unlike encodeHTML, the attribute encoder leaves > unescaped.
        assertEquals("&lt;script>alert(&#39;x#1&#39;)&lt;/script>&amp;&#34;/ é", encoder.encodeHTMLAttribute(HOSTILE));
        assertEquals("<script>alert(\\x27x#1\\x27)<\\/script>\\x26\\x22\\/ é", encoder.encodeJS(HOSTILE));
        assertEquals("%3Cscript%3Ealert%28%27x%231%27%29%3C%2Fscript%3E%26%22%2F%20%C3%A9", encoder.encodeURL(HOSTILE));
        // CSS escapes are hex codes each ended by a space, e.g. < becomes \3c, a space \20 and é
        // \e9, while letters, digits and # stay as they are.
        assertEquals("\\3c script\\3e alert\\28 \\27 x#1\\27 \\29 \\3c \\2f script\\3e \\26 \\22 \\2f \\20 \\e9 ", encoder.encodeCSS(HOSTILE));
        assertEquals("&lt;script&gt;alert(&apos;x#1&apos;)&lt;/script&gt;&amp;&quot;/ é", encoder.encodeXML(HOSTILE));
        assertEquals(HOSTILE, encoder.decodeHTML("&lt;script&gt;alert(&#39;x#1&#x27;)&lt;/script&gt;&amp;&quot;/ &eacute;"));
        assertEquals(HOSTILE, encoder.noEncode(HOSTILE));
        assertEquals("<script>alert(\\'x#1\\')<\\/script>&\\\"\\/ é", encoder.getEscapedString(HOSTILE));
        // With flags Yes and No, every tag is escaped except <br>.
        assertEquals("&lt;b&gt;hi&lt;/b&gt;<br>&lt;script&gt;x&lt;/script&gt;", encoder.getEscapedMailContent("<b>hi</b><br><script>x</script>", "Yes", "No"));
        // With both flags Yes, ordinary tags like <p> stay but script is escaped, and the next
        // case shows the match ignores case and the closing tag comes out lower-case.
        assertEquals("<p>&lt;script&gt;x&lt;/script&gt;</p>", encoder.getEscapedMailContent("<p><script>x</script></p>", "Yes", "Yes"));
        assertEquals("<p>&lt;SCRIPT type=\"text/javascript\"&gt;x&lt;/script&gt;</p>",
                encoder.getEscapedMailContent("<p><SCRIPT type=\"text/javascript\">x</SCRIPT></p>", "Yes", "Yes"));
        // The img tag with an onclick attribute is escaped whole even though an earlier attribute
        // value holds >, while on=1 in plain text and onclick= inside a quoted title leave the a
        // tag intact.
        assertEquals("<p>&lt;img src=\"logo.png\" title=\"a > b\" onclick=\"track()\"&gt; on=1 <a href='#' title='onclick=x'>x</a></p>",
                encoder.getEscapedMailContent("<p><img src=\"logo.png\" title=\"a > b\" onclick=\"track()\"> on=1 <a href='#' title='onclick=x'>x</a></p>", "Yes", "Yes"));
    }
}
