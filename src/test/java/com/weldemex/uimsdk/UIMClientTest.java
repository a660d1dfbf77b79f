/*
 * Tests UIMClient end to end against a ContactCenter server, each step waiting on callbacks that
 * RecordingClient records. The tests cover connecting, queue position, queue timeout, messages
 * both ways, ending a chat from either side, disconnecting, file upload and download, and resuming
 * after the server stops. tearDown disconnects every client the test made before stopping the
 * server.
 */
package com.weldemex.uimsdk;

import static com.weldemex.uimsdk.RecordingClient.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;

import contactcenter.ContactCenter;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UIMClientTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final List<RecordingClient> clients = new ArrayList<>();
    private ContactCenter center;

    @After
    public void tearDown() {
        clients.forEach(UIMClient::Disconnect);
        center.stop();
    }

    private RecordingClient connect(long queueTimeoutMillis) throws Exception {
        // Only the first call starts the server, so the queue timeout of that first call holds for
        // the whole test and later values are ignored.
        if (center == null) {
            center = new ContactCenter(0, queueTimeoutMillis).start();
        }
        RecordingClient client = new RecordingClient("tenant1");
        clients.add(client);
        client.Connect(center.url());
        // Returns only once the connection is up, so callers can begin a chat at once.
        client.waitFor("OnStatusChange Connected");
        return client;
    }

    private static void beginChat(RecordingClient client, String custId) {
        client.BeginChat("web", custId, "Name of " + custId, "0912", custId + "@mail", "a question", "sales", new HashMap<>());
    }

    private ContactCenter.Agent chatWithAgent(RecordingClient client) throws Exception {
        beginChat(client, "cust1");
        // Position 1 means this chat heads the queue, so takeChat below picks it.
        client.waitFor("OnEnqueue 1");
        ContactCenter.Agent agent = center.takeChat("agent7", "Alice");
        client.waitFor("OnChatCreated " + agent.chatId);
        return agent;
    }

    /** The hub messages of one method that reached the agent, as their last argument. */
    private static List<JsonObject> received(ContactCenter.Agent agent, String method) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject message : agent.received()) {
            if (method.equals(message.get("M").getAsString())) {
                // Takes the last entry of the argument array A; getAsJsonObject throws
                // IllegalStateException if that entry is not a JSON object.
                found.add(message.getAsJsonArray("A").get(message.getAsJsonArray("A").size() - 1).getAsJsonObject());
            }
        }
        return found;
    }

    @Test
    public void connectReportsConnectingThenConnected() throws Exception {
        center = new ContactCenter(0, 60_000).start();
        RecordingClient client = new RecordingClient("tenant1");
        clients.add(client);
        client.Connect(center.url());
        Thread.sleep(300); // the main thread is busy: both changes wait for it
        client.waitFor("OnStatusChange Connected");

        // Exactly these two lines, in this order: no status is lost or repeated while both waited
        // on the busy main thread.
        assertEquals(List.of("OnStatusChange Connecting", "OnStatusChange Connected"), client.events);
        assertEquals(ConnectionState.Connected, client.GetStatus());
    }

    @Test
    public void beginChatQueuesUntilAnAgentJoins() throws Exception {
        RecordingClient early = new RecordingClient("tenant1");
        // A client that never connected begins a chat; the last assertion shows it reached no
        // queue.
        beginChat(early, "too-early");
        RecordingClient client = connect(60_000);

        ContactCenter.Agent agent = chatWithAgent(client);

        // Queued first, then the agent joins, then the chat is created, with nothing else in
        // between.
        assertEquals(List.of("OnStatusChange Connecting", "OnStatusChange Connected", "OnEnqueue 1",
                "OnAgentJoined agent7 Alice", "OnChatCreated " + agent.chatId), client.events);
        assertNull("the call before connecting queued nothing", center.takeChat("agent8", "Bob"));
    }

    @Test
    public void positionFollowsTheQueue() throws Exception {
        RecordingClient first = connect(60_000);
        RecordingClient second = connect(60_000);
        // Two clients queue one after another, so the second holds position 2 until the first chat
        // is taken.
        beginChat(first, "cust1");
        first.waitFor("OnEnqueue 1");
        beginChat(second, "cust2");
        second.waitFor("OnEnqueue 2");

        second.GetPosition();
        second.waitFor("OnPositionResp 2");
        // Taking the head of the queue removes the first client's chat and moves the second up to
        // position 1.
        first.waitFor("OnChatCreated " + center.takeChat("agent7", "Alice").chatId);
        second.GetPosition();
        second.waitFor("OnPositionResp 1");
    }

    @Test
    public void unansweredChatTimesOut() throws Exception {
        // A 300 ms queue timeout with no agent: the client gets the error line, and the timed-out
        // chat is no longer there for takeChat.
        RecordingClient client = connect(300);
        beginChat(client, "cust1");

        client.waitFor("OnError 1001 ACD_TIMEOUT");
        assertNull(center.takeChat("agent7", "Alice"));
    }

    @Test
    public void textMessagesGoBothWays() throws Exception {
        RecordingClient client = connect(60_000);
        beginChat(client, "cust1");
        client.waitFor("OnEnqueue 1");
        // Before an agent takes the chat, SendMessage returns an empty id, and later only two
        // messages reach the agent.
        assertEquals("no chat yet: nothing is sent", "", client.SendMessage("too early"));
        ContactCenter.Agent agent = center.takeChat("agent7", "Alice");
        client.waitFor("OnChatCreated " + agent.chatId);

        // Message ids are the chat id, C and a four-digit count from 1.
        assertEquals(agent.chatId + "C0001", client.SendMessage("hello"));
        assertEquals(agent.chatId + "C0002", client.SendMessage("are you there?"));
        waitUntil(() -> received(agent, "message").size() == 2);
        JsonObject first = received(agent, "message").get(0);
        assertEquals("hello", first.get("Content").getAsString());
        assertEquals(agent.chatId + "C0001", first.get("Link").getAsString());
        assertEquals("cust1", first.get("SenderId").getAsString());
        assertEquals("User", first.get("SenderType").getAsString());
        assertEquals(1, first.get("MessageNo").getAsInt());

        agent.say("hi, how can I help?");
        // The count is shared by both sides, so after two user messages the agent's reply is
        // A0003. The line lists id, agent id, agent name and text.
        client.waitFor("OnMessageNotify " + agent.chatId + "A0003 agent7 Alice hi, how can I help?");
    }

    @Test
    public void endChatTellsTheAgentAndAnAgentLeavingEndsTheChat() throws Exception {
        RecordingClient client = connect(60_000);
        ContactCenter.Agent first = chatWithAgent(client);
        client.EndChat();
        waitUntil(() -> received(first, "leave").size() == 1);
        // The leave that reaches the agent carries the user's Id in its last argument.
        assertEquals("cust1", received(first, "leave").get(0).get("Id").getAsString());

        // Without this, the waitFor calls in chatWithAgent would match the first chat's lines at
        // once.
        client.events.clear();
        ContactCenter.Agent second = chatWithAgent(client);
        assertEquals("the next chat logs in to the same tenant", "tenant1", second.tenant);
        second.leave();
        client.waitFor("OnChatDestroyed " + second.chatId);
        // An agent leaving gives OnAgentLeft, then OnChatDestroyed, as the last two lines;
        // afterwards SendMessage returns an empty id.
        assertEquals(List.of("OnAgentLeft agent7", "OnChatDestroyed " + second.chatId),
                client.events.subList(client.events.size() - 2, client.events.size()));
        assertEquals("", client.SendMessage("anyone?"));
    }

    @Test
    public void disconnectEndsTheChatAndTheConnection() throws Exception {
        RecordingClient client = connect(60_000);
        ContactCenter.Agent agent = chatWithAgent(client);

        client.Disconnect();

        client.waitFor("OnStatusChange Disconnected");
        assertEquals(ConnectionState.Disconnected, client.GetStatus());
        // Disconnecting with a chat open also sends the agent a leave.
        waitUntil(() -> received(agent, "leave").size() == 1);

        // The same disconnect, for a client whose chat is still only queued.
        RecordingClient queued = connect(60_000);
        beginChat(queued, "cust2");
        queued.waitFor("OnEnqueue 1");
        queued.Disconnect();
        queued.waitFor("OnStatusChange Disconnected");
        assertEquals(ConnectionState.Disconnected, queued.GetStatus());
    }

    private static byte[] someBytes() {
        // A fixed seed makes every call return the same 20,000 bytes, so later checks can
        // regenerate them.
        byte[] data = new byte[20_000];
        new Random(7).nextBytes(data);
        return data;
    }

    @Test
    public void sendFileUploadsItAndTellsTheAgent() throws Exception {
        File file = folder.newFile("photo.jpg");
        Files.write(file.toPath(), someBytes());
        RecordingClient client = connect(60_000);
        // With no chat, SendFile returns an empty id.
        assertEquals("no chat: nothing is uploaded", "", client.SendFile(file.getPath()));
        ContactCenter.Agent agent = chatWithAgent(client);

        // A path to a file that does not exist; the asserts below expect its upload to report no
        // completion.
        String missing = client.SendFile(new File(folder.getRoot(), "gone.jpg").getPath());
        String fileId = client.SendFile(file.getPath());

        // The failed call takes the first number, so the real file's id ends F0002.
        assertEquals(agent.chatId + "F0002", fileId);
        client.waitFor("OnFileTransferCompleted " + fileId);
        assertFalse("a failed upload is not completed", client.events.contains("OnFileTransferCompleted " + missing));
        // Progress 100 must be the line just before the last one.
        assertEquals("OnFileTransferProgress " + fileId + " 100", client.events.get(client.events.size() - 2));
        waitUntil(() -> received(agent, "message").size() == 1);
        JsonObject message = received(agent, "message").get(0);
        assertEquals("file", message.get("Type").getAsString());
        assertEquals("photo.jpg", message.get("Content").getAsString());
        // The Link the agent gets names the stored bytes, which must equal what was written.
        assertArrayEquals(someBytes(), center.file(message.get("Link").getAsString()));
    }

    @Test
    public void agentsFileArrivesAndGetFileDownloadsIt() throws Exception {
        RecordingClient client = connect(60_000);
        ContactCenter.Agent agent = chatWithAgent(client);

        String fileId = agent.sendFile("report.pdf", someBytes());
        // The line lists agent id, agent name, file id and file name.
        client.waitFor("OnFileNotify agent7 Alice " + fileId + " report.pdf");
        File target = new File(folder.getRoot(), "report.pdf");
        // A download of an unknown id must fail without reporting completion and without
        // disturbing the real download.
        client.GetFile("no-such-file", new File(folder.getRoot(), "other.pdf").getPath());
        client.GetFile(fileId, target.getPath());

        client.waitFor("OnFileTransferCompleted " + fileId);
        assertFalse("a failed download is not completed", client.events.contains("OnFileTransferCompleted no-such-file"));
        assertEquals("OnFileTransferProgress " + fileId + " 100", client.events.get(client.events.size() - 2));
        assertArrayEquals(someBytes(), Files.readAllBytes(target.toPath()));
    }

    @Test
    public void chatGoesOnWhenTheServerComesBack() throws Exception {
        RecordingClient client = connect(60_000);
        ContactCenter.Agent agent = chatWithAgent(client);

        center.stop();
        client.waitFor("OnStatusChange Reconnecting");
        // The restart reuses the same port, so the client can reconnect and keep its chat.
        center.start();
        waitUntil(() -> client.GetStatus() == ConnectionState.Connected);

        agent.say("are you back?");
        // A0001 because this is the chat's first message in either direction.
        client.waitFor("OnMessageNotify " + agent.chatId + "A0001 agent7 Alice are you back?");
        String msgId = client.SendMessage("yes");
        waitUntil(() -> received(agent, "message").size() == 1);
        // The id that SendMessage returned is the Link the agent receives.
        assertEquals(msgId, received(agent, "message").get(0).get("Link").getAsString());
    }

    @Test
    public void serverThatLostTheInstanceRefusesTheMoveAndTheClientDisconnects() throws Exception {
        RecordingClient client = connect(60_000);
        chatWithAgent(client);

        center.stop();
        client.waitFor("OnStatusChange Reconnecting");
        // A fresh server on the old port knows none of the earlier instances, so the client cannot
        // resume and ends Disconnected.
        center = new ContactCenter(URI.create(center.url()).getPort(), 60_000).start();

        client.waitFor("OnStatusChange Disconnected");
        assertEquals(ConnectionState.Disconnected, client.GetStatus());
    }
}
