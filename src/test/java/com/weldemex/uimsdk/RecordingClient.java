/*
 * Records every UIMClient callback as one line of its name and arguments joined by spaces, such as
 * "OnError 1001 ACD_TIMEOUT", printing it and appending it to events. Tests then poll: waitUntil
 * idles Robolectric's main looper so queued callbacks run, checks the condition, and sleeps 10 ms
 * between tries, failing after about 10 seconds. waitFor waits for one exact line.
 */
package com.weldemex.uimsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A UIMClient that prints each callback and keeps it as a line: "OnEnqueue 1". */
public class RecordingClient extends UIMClient {

    /**
     * Copy-on-write, so reading or iterating it never throws ConcurrentModificationException while
     * lines are added.
     */
    public final List<String> events = new CopyOnWriteArrayList<>();

    public RecordingClient(String tenantId) {
        super(tenantId);
    }

    /** Idles the main looper, where the callbacks arrive, until the condition holds; 10 s at most. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // Runs the callbacks posted to the main looper so far; without this, a condition on
            // events could never change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition fails, so a condition that holds on
            // the last try still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void waitFor(String event) {
        // Matches a whole line exactly: "OnEnqueue 1" does not match "OnEnqueue 12".
        waitUntil(() -> events.contains(event));
    }

    private void record(Object... parts) {
        StringBuilder line = new StringBuilder();
        for (Object part : parts) {
            // A space goes before every part but the first, and a null part appends as "null".
            line.append(line.length() == 0 ? "" : " ").append(part);
        }
        System.out.println(line);
        events.add(line.toString());
    }

    @Override protected void OnStatusChange(ConnectionState status) { record("OnStatusChange", status); }
    @Override protected void OnEnqueue(Integer position) { record("OnEnqueue", position); }
    @Override protected void OnPositionResp(Integer position) { record("OnPositionResp", position); }
    @Override protected void OnAgentJoined(String agentId, String agentName) { record("OnAgentJoined", agentId, agentName); }
    @Override protected void OnChatCreated(String cid) { record("OnChatCreated", cid); }
    @Override protected void OnAgentLeft(String agentId) { record("OnAgentLeft", agentId); }
    @Override protected void OnChatDestroyed(String cid) { record("OnChatDestroyed", cid); }
    @Override protected void OnError(Integer code, String message) { record("OnError", code, message); }
    @Override protected void OnMessageNotify(String msgId, String senderId, String senderName, String content) {
        record("OnMessageNotify", msgId, senderId, senderName, content);
    }
    @Override protected void OnFileNotify(String senderId, String senderName, String fileId, String fileName) {
        record("OnFileNotify", senderId, senderName, fileId, fileName);
    }
    @Override protected void OnFileTransferProgress(String fileId, Integer progress) { record("OnFileTransferProgress", fileId, progress); }
    @Override protected void OnFileTransferCompleted(String fileId) { record("OnFileTransferCompleted", fileId); }
}
