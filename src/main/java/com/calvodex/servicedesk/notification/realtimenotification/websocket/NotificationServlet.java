/*
 * Keeps a registry of open web socket sessions for each logged-in user and pushes JSON messages to
 * them, queueing a message for a user when none of that user's sockets takes it. register installs
 * the endpoint with a handshake configurator that copies the HTTP session's userID into the
 * endpoint config. onOpen reads that id, closes the socket when it is absent, and otherwise adds
 * the socket to USER_SESSIONS and flushes the user's unexpired PENDING_MESSAGES. sendUserMessage
 * is the outbound path, and onClose and onError take the socket out of its user's set. Both maps
 * are static, so every endpoint instance and every caller shares them.
 */
package com.calvodex.servicedesk.notification.realtimenotification.websocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.websocket.CloseReason;
import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.HandshakeResponse;
import javax.websocket.Session;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

/**
 * The web socket that pushes messages to the pages of logged-in users, at {@value #PATH}. A page
 * connects with its login session; the socket belongs to the session's user (userID). A message
 * for a user with no socket open waits until one opens or the message expires.
 */
public class NotificationServlet extends Endpoint {

    private static final Logger logger = Logger.getLogger(NotificationServlet.class.getName());

    public static final String PATH = "/realtimenotification";

    /**
     * Keyed by the userID string. Each value is a copy-on-write set, so sendUserMessage can
     * iterate it while onOpen and onClose add and remove sockets. A set emptied by onClose stays
     * in the map.
     */
    private static final Map<String, Set<Session>> USER_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Holds messages waiting for a user with no socket that accepted them. onOpen removes a user's
     * whole list in one step, and sendUserMessage drops expired entries each time it appends.
     */
    private static final Map<String, List<Message>> PENDING_MESSAGES = new ConcurrentHashMap<>();

    /** Deploys the socket in the program's web socket container (at start-up). */
    public static void register(ServletContext context) throws DeploymentException {
        // The container is looked up as a servlet context attribute named by the ServerContainer
        // class name. Without it the method logs and returns, so no endpoint is deployed,
        // USER_SESSIONS stays empty and sendUserMessage only ever queues.
        ServerContainer container = (ServerContainer) context.getAttribute(ServerContainer.class.getName());
        if (container == null) {
            logger.log(Level.WARNING, "No web socket container: real-time notifications are off");
            return;
        }
        container.addEndpoint(ServerEndpointConfig.Builder.create(NotificationServlet.class, PATH).configurator(new ServerEndpointConfig.Configurator() {
            @Override
            public void modifyHandshake(ServerEndpointConfig config, HandshakeRequest request, HandshakeResponse response) {
                // getHttpSession can be null when the handshake carries no HTTP session; then no
                // userID is stored and onOpen closes the socket with VIOLATED_POLICY.
                HttpSession session = (HttpSession) request.getHttpSession();
                Object userId = session == null ? null : session.getAttribute("userID");
                if (userId != null) {
                    config.getUserProperties().put("userID", userId.toString());
                }
            }
        }).build());
    }

    @Override
    public void onOpen(Session session, EndpointConfig config) {
        // The userID arrives through the endpoint config filled by modifyHandshake. It is copied
        // into the session's own properties so that onClose can find the user later.
        String userId = (String) config.getUserProperties().get("userID");
        try {
            if (userId == null) {
                session.close(new CloseReason(CloseReason.CloseCodes.VIOLATED_POLICY, "Not logged in"));
                return;
            }
            session.getUserProperties().put("userID", userId);
            USER_SESSIONS.computeIfAbsent(userId, u -> new CopyOnWriteArraySet<>()).add(session);
            // The socket is registered before this step, so new sends reach it directly. remove
            // takes the list out in one step, so a second socket opening for the same user does
            // not resend the same messages; expired messages are dropped.
            List<Message> pending = PENDING_MESSAGES.remove(userId);
            if (pending != null) {
                for (Message message : pending) {
                    if (!message.isExpired()) {
                        send(session, message);
                    }
                }
            }
        } catch (IOException e) {
            logger.log(Level.WARNING, "Cannot open the notification socket of user " + userId, e);
        }
    }

    @Override
    public void onClose(Session session, CloseReason closeReason) {
        // A socket closed before onOpen stored a userID has none here and is skipped.
        Object userId = session.getUserProperties().get("userID");
        Set<Session> sessions = userId == null ? null : USER_SESSIONS.get(userId);
        if (sessions != null) {
            sessions.remove(session);
        }
    }

    @Override
    public void onError(Session session, Throwable error) {
        // An error is handled like a close: the socket just leaves its user's set.
        onClose(session, null);
    }

    private static void send(Session session, Message message) throws IOException {
        // Locking on the session keeps the flush in onOpen and sendUserMessage from writing to the
        // same socket at once.
        synchronized (session) {
            session.getBasicRemote().sendText(message.toJSONString());
        }
    }

    /**
     * Pushes the message to every open socket of the users but the one with the excluded socket
     * id (null for none); it waits for a user who has none.
     */
    public static void sendUserMessage(ArrayList<String> userIds, Message message, String excludedSessionID) {
        // Example: for users [a, b], a has two open sockets, one carrying the excluded id, so the
        // message goes to the other and sent becomes true. b has no set, so getOrDefault gives an
        // empty set and the message is queued for b.
        for (String userId : userIds) {
            boolean sent = false;
            for (Session session : USER_SESSIONS.getOrDefault(userId, Set.of())) {
                // Closed sockets still in the set and the excluded socket are skipped. When these
                // are all of a user's sockets, the message is queued for that user.
                if (session.isOpen() && !session.getId().equals(excludedSessionID)) {
                    try {
                        send(session, message);
                        sent = true;
                    } catch (IOException e) {
                        logger.log(Level.WARNING, "Cannot push a message to user " + userId, e);
                    }
                }
            }
            // sent becomes true after any single successful send, so a user with one failing
            // socket and one working socket gets nothing queued.
            if (!sent) {
                List<Message> pending = PENDING_MESSAGES.computeIfAbsent(userId, u -> new ArrayList<>());
                // Appends lock the list, and expired messages are pruned before each append.
                synchronized (pending) {
                    pending.removeIf(Message::isExpired);
                    pending.add(message);
                }
            }
        }
    }
}
