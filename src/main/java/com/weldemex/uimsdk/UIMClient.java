/*
 * Wraps a SignalR hub connection to "entityHub" for one tenant's customer chat. Connect builds the
 * connection, registers its state, reconnect and close callbacks and the hub event handlers, and
 * then starts it. Most hub events are posted to a shared Handler and passed to empty protected On*
 * hooks that a subclass overrides. Public calls (BeginChat, SendMessage, SendFile, GetFile,
 * EndChat, GetPosition) invoke hub methods and are gated by mCurrentState and mIsChatCreated. The
 * order is: Connect, wait for Connected, BeginChat, then a "join" event from another instance
 * marks the chat created and enables messaging. mInstantId, set by "login" and "move", decides
 * whether a dropped connection is reported or silently restarted.
 */
package com.weldemex.uimsdk;

import android.os.Handler;
import android.util.Log;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import com.github.signalr4j.client.Action;
import com.github.signalr4j.client.LogLevel;
import com.github.signalr4j.client.Logger;
import com.github.signalr4j.client.StateChangedCallback;
import com.github.signalr4j.client.hubs.HubConnection;
import com.github.signalr4j.client.hubs.HubProxy;
import com.github.signalr4j.client.hubs.SubscriptionHandler1;
import com.github.signalr4j.client.hubs.SubscriptionHandler2;
import com.github.signalr4j.client.hubs.SubscriptionHandler3;

public class UIMClient {

	private static final String TAG = "uimsdk";
	private HubConnection mConn = null;
    private HubProxy mHub = null;
    private String mSystemUrl = "";

    /**
     * Call id from the last "join" event; it is cleared by "leave", EndChat and BeginChat, and
     * prefixes message and file ids.
     */
    private String mCallID = "";
    /**
     * Non-empty once the server has sent "login" or "move"; while set, connection drops are hidden
     * from OnStatusChange and closed connections are restarted on a timer.
     */
    private String mInstantId = "";
    private ConnectionState mCurrentState = ConnectionState.Disconnected;
    /**
     * Per-client counters starting at 1 that are never reset, so ids stay distinct across chats
     * only through the changing call id prefix.
     */
    private int mMsgSerial = 1;
    private int mFileSerial = 1;
    private String mTenantId = "";
    /**
     * Number of timed restarts made since the last successful one.
     */
    private int mReconnectCount = 0;

    private AtomicBoolean mIsChatCreated = new AtomicBoolean(false);
    /**
     * Static, so every instance posts its callbacks to the looper of the thread that first loaded
     * this class.
     */
    private static Handler mHandler = new Handler();

    public UIMClient(String tenantId) {
        mTenantId = tenantId;
    }
    
    public void Connect(String url) {

        mSystemUrl = url;

        // The query string carries the tenant id, e.g. tenant "t1" gives "tenant=t1".
        mConn = new HubConnection(url, "tenant=" + mTenantId, true, new Logger() {
            @Override
            public void log(String message, LogLevel level) {
                Log.d("vendor-UIMClient", level.toString() + ": " + message);
            }
        });

        mConn.stateChanged(new StateChangedCallback() {
			@Override
			public void stateChanged(
					com.github.signalr4j.client.ConnectionState oldState,
					com.github.signalr4j.client.ConnectionState newState) {
                Log.d(TAG, newState.toString());
				// While a session exists, Connecting and Disconnected are not reported, and
				// Connected is stored without notifying so CheckAvailableChat passes again after a
				// restart; Reconnecting is always reported.
				switch (newState) {
					case Connecting:
						if (mInstantId.length() == 0) {
							SetCurrentState(ConnectionState.Connecting);
	                    }
	                    break;
	                case Connected:
	                    if (mInstantId.length() == 0) {
	                        SetCurrentState(ConnectionState.Connected);
	                    }else {
	                    	mCurrentState = ConnectionState.Connected;
	                    }
	                    break;
	                case Reconnecting:
	                	SetCurrentState(ConnectionState.Reconnecting);
	                	break;
	                case Disconnected:
	                    if (mInstantId.length() == 0) {
	                        SetCurrentState(ConnectionState.Disconnected);
	                    }
	                    break;
	            }
				
			}
        });
        
        mConn.reconnected(new Runnable() {
			@Override
			public void run() {
				// After a transport-level reconnect, "move" re-announces this instance so the
				// server can reattach it to its session.
				mHub.invoke("move", mTenantId, mInstantId);
			}
        	
        });
        
        mConn.closed(new Runnable(){

			@Override
			public void run() {
                // With no session there is nothing to resume, so a close just ends the connection.
                if (mInstantId.length() == 0) {
                    return;
                }

                // One-shot non-daemon timer; cancelling it inside its own task releases its thread
                // after the single run five seconds later.
                Timer timer = new Timer(false);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timer.cancel();

                        // Once 12 restarts have been made without a success, it gives up:
                        // Disconnect clears the session and Disconnected is reported.
                        if (mReconnectCount >= 12) {
                            mReconnectCount = 0;
                            Disconnect();
                            SetCurrentState(ConnectionState.Disconnected);
                            return;
                        }

                        Log.d(TAG, "Timer Reconnecting " + mReconnectCount);
                        mReconnectCount++;

                        mConn.start().done(new Action<Void>() {
                            @Override
                            public void run(Void v) throws Exception {
                            	Log.d(TAG, "Timer Reconnected");
                            	Log.d(TAG, "move InstantId:" + mInstantId);
                                // Success re-announces the instance and resets the counter, so the
                                // next drop gets a fresh set of 12 tries.
                                mHub.invoke("move", mTenantId, mInstantId);
                                mReconnectCount = 0;
                            }
                        });
                    }
                }, 5000);
			}
        });
        
        try {
        	// The proxy and every handler below must exist before mConn.start(), which is the last
        	// step of Connect.
        	mHub = mConn.createHubProxy("entityHub");
        } catch(Exception e){
        	e.printStackTrace();
        	Log.w(TAG, "CreateHubProxy", e);
        }
        
        mHub.on("login", new SubscriptionHandler1<String>() {
			@Override
			public void run(String inst) {
                mInstantId = inst;
			}
        }, String.class);

        mHub.on("move", new SubscriptionHandler1<String>() {
			@Override
			public void run(String inst) {
                mInstantId = inst;
			}
        }, String.class);

        mHub.on("movefailure", new SubscriptionHandler2<String, String>() {
			@Override
			public void run(String code, String reason) {
                Log.d(TAG, "MoveFailure Code:" + code + " Reason:" + reason);
                // The server refused to reattach this instance, so the session is ended locally.
                Disconnect();
			}
        }, String.class, String.class);
        
        mHub.on("enqueue", new SubscriptionHandler2<String, Integer>() {
			@Override
			public void run(String cid, final Integer pos) {
                // Posting moves the hook call off the connection's thread onto the Handler's
                // thread.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnEnqueue(pos);
                    }
                });
			}
        }, String.class, Integer.class);  
        
        mHub.on("join", new SubscriptionHandler3<String, EntityInfo, EntityInfo>() {
			@Override
			public void run(final String cid, final EntityInfo info, final EntityInfo cinfo) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "Event InstId:" + info.InstId + " this InstId:" + mInstantId);
                        // A join by another instance means an agent entered: the chat becomes
                        // usable. Our own join only records the call id.
                        if (!info.InstId.equals(mInstantId)) {
                            OnAgentJoined(info.Id, info.Name);
                            OnChatCreated(cid);
                            mCallID = cid;
                            mIsChatCreated.set(true);
                        }else {
                            mCallID = cid;
                        }
                    }
                });

			}
        }, String.class, EntityInfo.class, EntityInfo.class);
        
        mHub.on("leave", new SubscriptionHandler2<String, EntityInfo>() {
			@Override
			public void run(final String cid, final EntityInfo info) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Any leave ends the chat, but OnAgentLeft fires only when the leaver is
                        // not this instance.
                        if (!info.InstId.equals(mInstantId)) {
                            OnAgentLeft(info.Id);
                        }
                        OnChatDestroyed(cid);
                        mCallID = "";
                        mIsChatCreated.set(false);
                    }
                });
			}
        }, String.class, EntityInfo.class);
        
        mHub.on("message", new SubscriptionHandler2<String, ChatMessage>() {
			@Override
			public void run(final String inst, final ChatMessage m) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // For text, Link is passed as the message id. For files, Link is the file
                        // id and Content the file name. Other types are dropped.
                        if ("text".equals(m.Type)) {
                            OnMessageNotify(m.Link, m.SenderId, m.SenderName, m.Content);
                        }else if ("file".equals(m.Type)) {
                            OnFileNotify(m.SenderId, m.SenderName, m.Link, m.Content);
                        }
                    }
                });
			}
        }, String.class, ChatMessage.class);
        
        mHub.on("timeout", new SubscriptionHandler1<String>() {
			@Override
			public void run(String inst) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Queue timeout is surfaced as error code 1001.
                        OnError(1001, "ACD_TIMEOUT");
                    }
                });
			}
        }, String.class);
        
        mHub.on("position", new SubscriptionHandler2<String, Integer>() {
			@Override
			public void run(final String cid, final Integer pos) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        OnPositionResp(pos);
                    }
                });
			}
        }, String.class, Integer.class);  
        
        mConn.start();
    }

    public void Disconnect() {
        try {
            // EndChat runs first so "leave" is sent while still connected. Any exception,
            // including calling this before Connect has created mConn, is ignored.
            EndChat();
            mInstantId = "";
            mIsChatCreated.set(false);
            mConn.stop();
        }catch(Exception e){

        }
    }

    public String SendMessage(String content) {

        // Returns an empty id when there is no active chat.
        if (!CheckAvailableChat())
            return "";

        // The serial is zero-padded to four digits with grouping, e.g. call id "abc" and serial 1
        // give "abcC0001", and serial 1000 gives "abcC1,000".
        String msgid = String.format("%1$sC%2$,04d", mCallID, mMsgSerial);
        mMsgSerial++;

        mHub.invoke("message", mCallID, "text", msgid, content);
        return msgid;
    }

    protected void OnMessageNotify(String msgId, String senderId, String senderName, String content) {}
    protected void OnFileNotify(String senderId, String senderName, String fileId, String fileName) {}

    public String SendFile(final String fileName) {

        if (!CheckAvailableChat())
            return "";

        String fileid = String.format("%1$sF%2$,04d", mCallID, mFileSerial);
        Log.d(TAG, String.format("SendFile FileID:%1$s", fileid));

        mFileSerial++;

        MediaLink link = new MediaLink(mSystemUrl, mCallID, fileid){
            @Override
            protected void OnProgressUpdate(String fileId, int progress) {
                // Progress and completion are dropped once the chat is no longer active.
                if (CheckAvailableChat())
                    OnFileTransferProgress(fileId, progress);
            }

            protected void OnTransferCompleted(String localFileId, String serverFileId) {
                if (CheckAvailableChat()) {
                    OnFileTransferCompleted(localFileId);
                    // Only the base name is sent: "/a/b.jpg" gives "b.jpg", and a name with no
                    // slash is sent whole because lastIndexOf returns -1.
                    SendTransferCompleted(serverFileId, fileName.substring(fileName.lastIndexOf("/") + 1));
                }
            }
        };
        link.SendFile(fileName);
        // Returns the local id built here, which is the id later passed to the progress and
        // completion hooks.
        return fileid;
    }

    private void SendTransferCompleted(String fileId, String fileName) {

        if (!CheckAvailableChat())
            return;

        mHub.invoke("message", mCallID, "file", fileId, fileName);
    }

    public void GetFile(String fileId, String fileName) {

        if (!CheckAvailableChat())
            return;

        Log.d(TAG, String.format("GetFile FileID:%1$s", fileId));
        mFileSerial++;

        MediaLink link = new MediaLink(mSystemUrl, mCallID, fileId){
            @Override
            protected void OnProgressUpdate(String fileId, int progress) {
                if (CheckAvailableChat())
                    OnFileTransferProgress(fileId, progress);
            }

            protected void OnTransferCompleted(String localFileId, String serverFileId) {
                // Unlike SendFile, completing a download sends no chat message.
                if (CheckAvailableChat())
                    OnFileTransferCompleted(localFileId);
            }
        };

        link.GetFile(fileId, fileName);
    }

    protected void OnFileTransferProgress(String fileId, Integer progress){}
    protected void OnFileTransferCompleted(String fileId){}

    public void BeginChat(String channel, String custId, String displayName, String phoneNo, String email, String problem, String skill, Map<String, String> info) {

        // Ignored while a chat exists or the connection is not Connected; the chat only counts as
        // created on a later "join".
        if (mIsChatCreated.get() || mCurrentState != ConnectionState.Connected)
            return;

        mCallID = "";

        // info must be non-null and mutable; the caller's map gains these six entries, overwriting
        // any with the same keys.
        info.put("Inquiry", problem);
        info.put("PhoneNo", phoneNo);
        info.put("EMail", email);
        info.put("Attr1", phoneNo);
        info.put("Attr2", email);
        info.put("Attr3", problem);

        mHub.invoke("userLogin", mTenantId, channel, custId, displayName, phoneNo, email, skill, info);
    }

    public void EndChat() {
        if (!CheckAvailableChat())
            return;

        // Only sent while a chat is active; clearing mInstantId afterwards stops the close handler
        // from restarting the connection.
        mHub.invoke("leave", mCallID);
        mCallID = "";
        mInstantId = "";
        mIsChatCreated.set(false);
    }

    public void GetPosition() {

        // Needs only a connection, not a chat, so before "join" it sends whatever call id is
        // stored, which may be empty.
        if (mCurrentState != ConnectionState.Connected)
            return;

        mHub.invoke("getPosition", mCallID);
    }

    protected void OnPositionResp(Integer position) {}
    protected void OnChatCreated(String cid){}
    protected void OnChatDestroyed(String cid){}
    protected void OnEnqueue(Integer position){}
    protected void OnAgentJoined(String agentId, String agentName){}
    protected void OnAgentLeft(String agentId){}
    protected void OnError(Integer code, String message){}

    public ConnectionState GetStatus() {
        return mCurrentState;
    }

    protected void OnStatusChange(ConnectionState status){}

    private void SetCurrentState(ConnectionState state) {

        // The field is updated at once on the calling thread, but the hook runs later on the
        // Handler's thread and only fires when the state actually changes.
        if (mCurrentState != state) {

            mCurrentState = state;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    OnStatusChange(state);
                }
            });
        }
    }

    private boolean CheckAvailableChat()
    {
        // A chat counts as usable only when the flag is set and the connection is Connected.
        if (mIsChatCreated.get() && mCurrentState == ConnectionState.Connected)
            return true;

        return false;
    }
}
