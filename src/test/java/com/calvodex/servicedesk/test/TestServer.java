package com.calvodex.servicedesk.test;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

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

    /** The port the program listens on. */
    public static int port() {
        return tomcat.getConnector().getLocalPort();
    }
}
