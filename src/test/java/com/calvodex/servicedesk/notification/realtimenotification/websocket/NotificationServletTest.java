package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.jobscheduler.JobScheduler;
import com.calvodex.servicedesk.test.TestServer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class NotificationServletTest {

    /** A page's socket with the login session's cookie; what it receives, then "closed <code>". */
    private static Session connect(String sessionId, BlockingQueue<String> received) throws Exception {
        ClientEndpointConfig config = ClientEndpointConfig.Builder.create().configurator(new ClientEndpointConfig.Configurator() {
            @Override
            public void beforeRequest(Map<String, List<String>> headers) {
                if (sessionId != null) {
                    headers.put("Cookie", Arrays.asList("JSESSIONID=" + sessionId));
                }
            }
        }).build();
        return ContainerProvider.getWebSocketContainer().connectToServer(new Endpoint() {
            @Override
            public void onOpen(Session session, EndpointConfig endpointConfig) {
                session.addMessageHandler(String.class, (MessageHandler.Whole<String>) received::add);
            }

            @Override
            public void onClose(Session session, CloseReason closeReason) {
                received.add("closed " + closeReason.getCloseCode().getCode());
            }
        }, config, new URI("ws://127.0.0.1:" + TestServer.port() + NotificationServlet.PATH));
    }

    @Test
    void aMessageReachesTheUsersSocketsAndWaitsWhileTheUserHasNone() throws Exception {
        TestServer.start();
        // the start-up listener started the job scheduler and deployed the socket
        assertTrue(JobScheduler.isJobSchedulerRunning());
        ArrayList<String> admin = new ArrayList<>(Arrays.asList("1"));
        NotificationServlet.sendUserMessage(admin, new Message("{\"SHOW\":true}", 10000, "1", "GeneralNotifications", "notify_last_login_time", "1"), null);

        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        Session socket = connect(TestServer.newSession("userID", 1L), received);
        JSONObject waiting = new JSONObject(received.poll(10, TimeUnit.SECONDS));
        assertEquals("GeneralNotifications", waiting.getString("channel"));
        assertEquals("notify_last_login_time", waiting.getString("type"));
        assertEquals("{\"SHOW\":true}", waiting.getString("message"));

        NotificationServlet.sendUserMessage(admin, new Message("live", 10000, "1", "GeneralNotifications", "notify_last_login_time", "1"), null);
        assertEquals("live", new JSONObject(received.poll(10, TimeUnit.SECONDS)).getString("message"));
        socket.close();

        // a session without a logged-in user gets no socket
        assertThrows(DeploymentException.class, () -> connect(TestServer.newSession(), new LinkedBlockingQueue<>()));
    }
}
