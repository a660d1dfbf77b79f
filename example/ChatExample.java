/*
 * Runs one whole chat under Robolectric. It starts a ContactCenter on a free port, connects a
 * RecordingClient, queues a chat that an agent takes, trades one message each way, then ends the
 * chat, disconnects and stops the server. Every step waits for a recorded callback line before the
 * next one.
 */
import com.weldemex.uimsdk.RecordingClient;

import contactcenter.ContactCenter;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chat with the stand-in contact center; RecordingClient prints each callback of UIMClient. */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {

    @Test
    public void chat() throws Exception {
        ContactCenter center = new ContactCenter(0, 60_000).start();
        RecordingClient client = new RecordingClient("tenant1");
        client.Connect(center.url());
        client.waitFor("OnStatusChange Connected");

        client.BeginChat("web", "cust1", "Carol", "0912345678", "carol@example.com", "my order", "sales", new HashMap<>());
        client.waitFor("OnEnqueue 1");
        ContactCenter.Agent agent = center.takeChat("agent7", "Alice");
        client.waitFor("OnChatCreated " + agent.chatId);

        System.out.println("SendMessage -> " + client.SendMessage("Where is my order?"));
        // The agent's inbox fills on another path than this thread, so poll before reading index
        // 0.
        RecordingClient.waitUntil(() -> agent.received().size() == 1);
        System.out.println("agent received: " + agent.received().get(0));
        agent.say("It ships today.");
        // Ends once the newest recorded line is the agent's reply.
        RecordingClient.waitUntil(() -> client.events.get(client.events.size() - 1).startsWith("OnMessageNotify"));

        client.EndChat();
        client.Disconnect();
        client.waitFor("OnStatusChange Disconnected");
        center.stop();
    }
}
