// Stand-in for the contact center's server, which can't be had here: a small working server for the tests
// and the example, on 127.0.0.1. It speaks the classic ASP.NET SignalR protocol (negotiate, then the
// webSockets transport, abort) with hub entityHub, queues users' chats, stores the files moved through
// media/upload and media/download, and gives the tests a Java API for the agent's side. Its state outlives
// stop() and start(), so an outage keeps the chats: a user whose connection drops keeps its instance, and
// the messages for it wait until a move binds it to a connection again.
package contactcenter;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class ContactCenter {

    private static final int KEEP_ALIVE_SECONDS = 15;

    private final Gson gson = new Gson();
    private final long queueTimeoutMillis;
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "contact-center-timer");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicLong cursor = new AtomicLong();
    private final Map<String, NanoWSD.WebSocket> sockets = new HashMap<>();
    private final Map<String, Member> members = new HashMap<>();
    private final Map<String, Chat> chats = new HashMap<>();
    private final LinkedList<Chat> queue = new LinkedList<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int port;
    private Server server;

    private static class Member {
        final String instId = UUID.randomUUID().toString();
        final JsonObject info = new JsonObject();
        String token;
        List<JsonObject> inbox;
        final List<JsonObject> pending = new ArrayList<>();
    }

    private static class Chat {
        final String id = UUID.randomUUID().toString();
        Member user;
        Member agent;
        int messageNo;
        ScheduledFuture<?> timeout;

        Member other(Member member) {
            return member == user ? agent : user;
        }
    }

    /** An agent at the center, in the one chat that it took. */
    public class Agent {
        public final String chatId;
        /** The tenant that the user gave when logging in. */
        public final String tenant;
        private final Chat chat;

        Agent(Chat chat) {
            this.chat = chat;
            this.chatId = chat.id;
            this.tenant = chat.user.info.get("Tenant").getAsString();
        }

        public void say(String text) {
            synchronized (ContactCenter.this) {
                deliver(chat, chat.agent, "text", String.format("%sA%04d", chat.id, chat.messageNo + 1), text);
            }
        }

        /** The hub messages that reached the agent: {"H":..., "M": method, "A": [arguments]}. */
        public List<JsonObject> received() {
            synchronized (ContactCenter.this) {
                return new ArrayList<>(chat.agent.inbox);
            }
        }

        /** Stores the file and sends the user a file message: Link is its file id, Content its name. */
        public String sendFile(String fileName, byte[] data) {
            synchronized (ContactCenter.this) {
                String fileId = store(data);
                deliver(chat, chat.agent, "file", fileId, fileName);
                return fileId;
            }
        }

        public void leave() {
            synchronized (ContactCenter.this) {
                ContactCenter.this.leave(chat.agent, chat.id);
            }
        }
    }

    /** port 0 takes a free one; a chat still queued after queueTimeoutMillis times out. */
    public ContactCenter(int port, long queueTimeoutMillis) {
        this.port = port;
        this.queueTimeoutMillis = queueTimeoutMillis;
        timers.scheduleAtFixedRate(() -> {
            synchronized (this) {
                sockets.values().forEach(socket -> write(socket, "{}"));
            }
        }, KEEP_ALIVE_SECONDS / 3, KEEP_ALIVE_SECONDS / 3, TimeUnit.SECONDS);
    }

    public ContactCenter start() throws IOException {
        server = new Server();
        server.start(0);
        port = server.getListeningPort();
        return this;
    }

    /** Drops every connection; members and chats stay for the next start(). */
    public void stop() {
        server.stop();
        synchronized (this) {
            sockets.clear();
            members.values().forEach(member -> member.token = null);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + port + "/";
    }

    /** The bytes stored under a file id, or null. */
    public synchronized byte[] file(String fileId) {
        return files.get(fileId);
    }

    private synchronized String store(byte[] data) {
        String fileId = UUID.randomUUID().toString();
        files.put(fileId, data);
        return fileId;
    }

    /** Takes the chat at the head of the queue, or null when none waits. */
    public synchronized Agent takeChat(String agentId, String agentName) {
        Chat chat = queue.poll();
        if (chat == null) {
            return null;
        }
        chat.timeout.cancel(false);
        chat.agent = new Member();
        chat.agent.inbox = new ArrayList<>();
        describe(chat.agent, "Agent", agentId, agentName, chat.user.info.get("Skill").getAsString(),
                chat.user.info.get("Tenant").getAsString());
        send(chat.user, "join", chat.id, chat.agent.info, chat.user.info);
        return new Agent(chat);
    }

    private class Server extends NanoWSD {
        Server() {
            super("127.0.0.1", port);
        }

        @Override
        protected WebSocket openWebSocket(IHTTPSession session) {
            final String token = session.getParms().get("connectionToken");
            return new WebSocket(session) {
                @Override
                protected void onOpen() {
                    synchronized (ContactCenter.this) {
                        sockets.put(token, this);
                    }
                }

                @Override
                protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
                    synchronized (ContactCenter.this) {
                        Member member = memberOf(token);
                        if (sockets.remove(token, this) && member != null) {
                            member.token = null;
                        }
                    }
                }

                @Override
                protected void onMessage(WebSocketFrame frame) {
                    JsonObject call = new JsonParser().parse(frame.getTextPayload()).getAsJsonObject();
                    invoke(token, call.get("M").getAsString(), call.getAsJsonArray("A"));
                    write(this, "{\"I\":\"" + call.get("I").getAsString() + "\"}");
                }

                @Override
                protected void onPong(WebSocketFrame pong) {
                }

                @Override
                protected void onException(IOException exception) {
                }
            };
        }

        @Override
        protected Response serveHttp(IHTTPSession session) {
            String path = session.getUri();
            if (path.endsWith("/signalr/negotiate")) {
                JsonObject negotiation = new JsonObject();
                String token = UUID.randomUUID().toString();
                negotiation.addProperty("Url", "/signalr");
                negotiation.addProperty("ConnectionToken", token);
                negotiation.addProperty("ConnectionId", token);
                negotiation.addProperty("KeepAliveTimeout", KEEP_ALIVE_SECONDS);
                negotiation.addProperty("DisconnectTimeout", 30);
                negotiation.addProperty("TryWebSockets", true);
                negotiation.addProperty("ProtocolVersion", "1.3");
                return newFixedLengthResponse(Response.Status.OK, "application/json", negotiation.toString());
            }
            if (path.endsWith("/signalr/abort")) {
                // the client closes its own transport once this is answered
                return newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
            }
            if (path.endsWith("/media/upload")) {
                Map<String, String> parts = new HashMap<>();
                try {
                    session.parseBody(parts);
                    if (parts.containsKey("file")) {
                        Response stored = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
                        stored.addHeader("U-FileId", store(Files.readAllBytes(Paths.get(parts.get("file")))));
                        return stored;
                    }
                } catch (IOException | ResponseException e) {
                    // answered as a bad request below
                }
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, "no file part");
            }
            byte[] data = path.endsWith("/media/download") ? file(session.getParms().get("fileId")) : null;
            if (data != null) {
                return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                        new ByteArrayInputStream(data), data.length);
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
    }

    /** The user instance that the connection is bound to, or null. */
    private Member memberOf(String token) {
        for (Member member : members.values()) {
            if (token.equals(member.token)) {
                return member;
            }
        }
        return null;
    }

    private synchronized void invoke(String token, String method, JsonArray args) {
        Member caller = memberOf(token);
        switch (method) {
            case "userLogin": {
                if (caller != null) {
                    caller.token = null;
                }
                Member user = new Member();
                user.token = token;
                describe(user, "User", args.get(2).getAsString(), args.get(3).getAsString(),
                        args.get(6).getAsString(), args.get(0).getAsString());
                members.put(user.instId, user);
                Chat chat = new Chat();
                chat.user = user;
                chats.put(chat.id, chat);
                queue.add(chat);
                chat.timeout = timers.schedule(() -> timeOut(chat), queueTimeoutMillis, TimeUnit.MILLISECONDS);
                send(user, "login", user.instId);
                send(user, "join", chat.id, user.info, user.info);
                send(user, "enqueue", chat.id, queue.size());
                break;
            }
            case "getPosition": {
                String chatId = args.get(0).getAsString();
                push(token, hubMessage("position", chatId, queue.indexOf(chats.get(chatId)) + 1));
                break;
            }
            case "message": {
                Chat chat = chats.get(args.get(0).getAsString());
                if (chat != null && caller != null) {
                    deliver(chat, caller, args.get(1).getAsString(), args.get(2).getAsString(), args.get(3).getAsString());
                }
                break;
            }
            case "leave":
                if (caller != null) {
                    leave(caller, args.get(0).getAsString());
                }
                break;
            case "move": {
                Member member = members.get(args.get(1).getAsString());
                if (member == null) {
                    push(token, hubMessage("movefailure", "404", "instance not found"));
                } else {
                    member.token = token;
                    send(member, "move", member.instId);
                    member.pending.forEach(message -> push(token, message));
                    member.pending.clear();
                }
                break;
            }
        }
    }

    private synchronized void timeOut(Chat chat) {
        if (queue.remove(chat)) {
            chats.remove(chat.id);
            send(chat.user, "timeout", chat.user.instId);
        }
    }

    private void leave(Member leaver, String chatId) {
        Chat chat = chats.remove(chatId);
        if (chat == null) {
            return;
        }
        queue.remove(chat);
        chat.timeout.cancel(false);
        Member other = chat.other(leaver);
        if (other != null) {
            send(other, "leave", chat.id, leaver.info);
        }
    }

    private void deliver(Chat chat, Member sender, String type, String link, String content) {
        Member receiver = chat.other(sender);
        if (receiver == null) {
            return;
        }
        JsonObject message = new JsonObject();
        message.addProperty("ChatId", chat.id);
        message.addProperty("MessageNo", ++chat.messageNo);
        message.addProperty("InstId", sender.instId);
        message.addProperty("SenderType", sender.info.get("Type").getAsString());
        message.addProperty("SenderId", sender.info.get("Id").getAsString());
        message.addProperty("SenderName", sender.info.get("Name").getAsString());
        message.addProperty("Type", type);
        message.addProperty("Link", link);
        message.addProperty("Content", content);
        send(receiver, "message", sender.instId, message);
    }

    private static void describe(Member member, String type, String id, String name, String skill, String tenant) {
        member.info.addProperty("Type", type);
        member.info.addProperty("Id", id);
        member.info.addProperty("InstId", member.instId);
        member.info.addProperty("Name", name);
        member.info.addProperty("Skill", skill);
        member.info.addProperty("Tenant", tenant);
    }

    private void send(Member member, String method, Object... args) {
        if (member.inbox != null) {
            member.inbox.add(hubMessage(method, args));
        } else if (member.token != null && sockets.containsKey(member.token)) {
            push(member.token, hubMessage(method, args));
        } else {
            member.pending.add(hubMessage(method, args));
        }
    }

    private void push(String token, JsonObject message) {
        NanoWSD.WebSocket socket = sockets.get(token);
        if (socket != null) {
            JsonObject envelope = new JsonObject();
            envelope.addProperty("C", String.valueOf(cursor.incrementAndGet()));
            JsonArray messages = new JsonArray();
            messages.add(message);
            envelope.add("M", messages);
            write(socket, envelope.toString());
        }
    }

    private JsonObject hubMessage(String method, Object... args) {
        JsonObject message = new JsonObject();
        message.addProperty("H", "entityHub");
        message.addProperty("M", method);
        JsonArray arguments = new JsonArray();
        for (Object arg : args) {
            arguments.add(gson.toJsonTree(arg));
        }
        message.add("A", arguments);
        return message;
    }

    private static void write(NanoWSD.WebSocket socket, String text) {
        try {
            socket.send(text);
        } catch (IOException e) {
            // the connection is gone; its client reconnects
        }
    }
}
