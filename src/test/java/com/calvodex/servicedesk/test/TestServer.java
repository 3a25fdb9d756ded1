package com.calvodex.servicedesk.test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.catalina.Context;
import org.apache.catalina.Session;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;

/**
 * The program in an embedded Tomcat 9: src/main/webapp with its real web.xml as the ROOT
 * context, on a free port of 127.0.0.1.
 */
public final class TestServer {

    private static Tomcat tomcat;
    private static Context context;

    private TestServer() {
    }

    public static synchronized void start() throws Exception {
        if (tomcat != null) {
            return;
        }
        TestEnvironment.init();
        Tomcat t = new Tomcat();
        System.setProperty("java.security.auth.login.config", new File("conf", "jaas.conf").getAbsolutePath());
        t.setBaseDir(new File("target", "tomcat").getAbsolutePath());
        t.setHostname("127.0.0.1");
        t.setPort(0);
        t.getConnector().setProperty("address", "127.0.0.1");
        context = t.addWebapp("", new File("src/main/webapp").getAbsolutePath());
        // the test class path's jars hold no TLDs or annotated classes of the program: scanning them is slow
        ((StandardJarScanner) context.getJarScanner()).setScanClassPath(false);
        t.start();
        tomcat = t;
    }

    /** A session of the program holding the given attributes; its id goes in the JSESSIONID cookie. */
    public static String newSession(Object... attributes) throws Exception {
        Session session = context.getManager().createSession(null);
        for (int i = 0; i < attributes.length; i += 2) {
            session.getSession().setAttribute((String) attributes[i], attributes[i + 1]);
        }
        return session.getId();
    }

    /** A request to the program, not following redirects. */
    public static HttpURLConnection open(String path, String sessionId) throws Exception {
        URL url = new URL("http", "127.0.0.1", tomcat.getConnector().getLocalPort(), path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setInstanceFollowRedirects(false);
        if (sessionId != null) {
            con.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
        }
        return con;
    }

    /** The body of the response, of an error response too. */
    public static String body(HttpURLConnection con) throws IOException {
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The body of the response to a GET, which must be answered with 200. */
    public static String get(String path, String sessionId) throws Exception {
        HttpURLConnection con = open(path, sessionId);
        if (con.getResponseCode() != 200) {
            throw new AssertionError(path + " answered " + con.getResponseCode());
        }
        return body(con);
    }

    /** The body of a report page (jsp/reports/ReportView.jsp), which must be the forward's. */
    public static String reportPage(String path, String sessionId, String forward) throws Exception {
        String body = get(path, sessionId);
        if (!body.contains("<h1 id=\"page\">" + forward + "</h1>")) {
            throw new AssertionError(path + " gave " + body);
        }
        return body;
    }

    /** A request attribute a report page lists, or null. */
    public static String reportAttribute(String body, String name) {
        Matcher m = Pattern.compile("<dd id=\"" + name + "\">(.*?)</dd>", Pattern.DOTALL).matcher(body);
        return m.find() ? m.group(1) : null;
    }

    /** The port the program listens on. */
    public static int port() {
        return tomcat.getConnector().getLocalPort();
    }

    /** The program's session with this id, or null. */
    public static HttpSession getSession(String sessionId) throws Exception {
        Session session = context.getManager().findSession(sessionId);
        return session == null ? null : session.getSession();
    }

    /** Opens the login page in a new session: its id and the page's login CSRF token. */
    public static String[] loginPage() throws Exception {
        HttpURLConnection page = open("/login/Login.jsp", null);
        String cookie = page.getHeaderField("Set-Cookie");
        Matcher token = Pattern.compile("name=\"sdplogincsrfparam\" value=\"([^\"]+)\"").matcher(body(page));
        token.find();
        return new String[]{cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';')), token.group(1)};
    }

    /** Posts the form (name, value, ...) in the session, sending the further cookies ("a=b; c=d") too. */
    public static HttpURLConnection post(String path, String sessionId, String cookies, String... form) throws Exception {
        HttpURLConnection con = open(path, sessionId);
        if (cookies != null) {
            con.setRequestProperty("Cookie", (sessionId == null ? "" : "JSESSIONID=" + sessionId + "; ") + cookies);
        }
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        con.setDoOutput(true);
        con.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return con;
    }
}
