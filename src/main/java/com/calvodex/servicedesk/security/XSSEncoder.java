/*
 * Escapes text for output contexts (JavaScript, CSS, HTML, HTML attributes, XML, URLs) by
 * delegating to IAMEncoder or the DefaultEncoder singleton, and adds two local helpers:
 * backslash-escaping and neutralising script tags and event-handler attributes in mail bodies.
 * Callers obtain the shared instance through getInstance.
 */
package com.calvodex.servicedesk.security;

import java.util.Locale;

import com.adventnet.iam.xss.IAMEncoder;
import com.calvodex.servicedesk.security.esapi.DefaultEncoder;

public class XSSEncoder {

	private static XSSEncoder encoderObj=null;
	
	private XSSEncoder(){}
	
	public static XSSEncoder getInstance(){
	
		if(encoderObj==null){
		
			encoderObj= new XSSEncoder();
		}
		
		return encoderObj;
	}
	
	public String encodeJS(String data) throws Exception{
		
		return IAMEncoder.encodeJavaScript(data);
	}
	
	public String encodeCSS(String data) throws Exception{
		
		data=IAMEncoder.encodeCSS(data);
		if(data!=null){
			// Converts each CSS escape "\23 " in the encoded output back to a literal "#"; a null
			// result skips this and is returned as is.
			data=data.replace("\\23 ", "#");
		}
		
		return data;
	}
	
	public String decodeHTML(String data) throws Exception{
		
		return DefaultEncoder.getInstance().decodeForHTML(data);
	}
	
	public String encodeHTML(String data) throws Exception{
		
		return IAMEncoder.encodeHTML(data);
	}
	
	public String encodeXML(String data) throws Exception{
		
		return DefaultEncoder.getInstance().encodeForXML(data);
	}
	
	public String encodeHTMLAttribute(String data) throws Exception{
		
		return IAMEncoder.encodeHTMLAttribute(data);
	}
	
	public String encodeURL(String data) throws Exception{
		
		return IAMEncoder.encodeURL(data);
	}
	
	public String noEncode(String data) throws Exception{
		
		return data;
	}	
	
	
	public String getEscapedString(Object textArg) {
		if (textArg == null) {
			return null;
		}
		String text = textArg.toString();
		StringBuffer charBuffer = new StringBuffer();

		for (int index = 0; index < text.length(); index++) {
			char ch = text.charAt(index);
			// Backslash-escapes quotes, apostrophes, slashes and backslashes, so a"b/c becomes
			// a\"b\/c.
			if(ch=='\"' || ch=='\'' || ch=='/'|| ch=='\\')
			{
				charBuffer.append('\\');
				charBuffer.append(ch);
				
			}
			else
			{
				charBuffer.append(ch);
			}
		}
		return charBuffer.toString();
	}
	
	public String getEscapedMailContent(String htmlMailContent, String hasTxt, String hasHtml) {
		// Locale.ROOT keeps the case-insensitive check independent of the default locale.
		if(htmlMailContent.toLowerCase(Locale.ROOT).indexOf("<script") >= 0)
		{
			// Keeps attributes but turns the brackets into entities, so <script src=x> becomes
			// &lt;script src=x&gt;.
			htmlMailContent = htmlMailContent.replaceAll("(?i)<(script\\b[^>]*)>", "&lt;$1&gt;");
			htmlMailContent = htmlMailContent.replaceAll("(?i)</script\\s*>", "&lt;/script&gt;");
		}
		// Quoted attribute values are skipped as units, so any tag with an on...= attribute is
		// escaped: <img onerror=x> becomes &lt;img onerror=x&gt;.
		htmlMailContent = htmlMailContent.replaceAll("(?i)<([a-z](?:[^>\"']|\"[^\"]*\"|'[^']*')*?(?<=[\\s/\"'])on[a-z]+\\s*=(?:[^>\"']|\"[^\"]*\"|'[^']*')*)>", "&lt;$1&gt;");
		// For text-only mail, escapes every angle bracket but keeps <br> tags, and turns existing
		// newlines into <br> as well.
		if(hasTxt.equals("Yes") && hasHtml.equals("No"))
		{
			htmlMailContent = htmlMailContent.replaceAll("<br>", "\n");
			htmlMailContent = htmlMailContent.replaceAll("<", "&lt;");
			htmlMailContent = htmlMailContent.replaceAll(">", "&gt;");
			htmlMailContent = htmlMailContent.replaceAll("\n", "<br>");
		}
		return htmlMailContent;
	}
	
}
