/*
 * Keeps a cashier or screen device in step with one counter over a WebSocket, persisting the next
 * sequence, the last state, the last receipt and at most one pending command through a Journal.
 * start() and repeated tick() calls drive connecting, one-second retries, staleness checks and
 * pings. Incoming frames first complete a handshake that yields a session, and every later frame
 * is opened by that session and dispatched by type. A generation number ties each socket's
 * callbacks to the current connection, so callbacks from a replaced socket are ignored. Server
 * time is estimated from snapshots and pong round trips, and all entry points synchronize on the
 * client instance.
 */
package io.rallanix.counter;

import android.util.Log;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.UUID;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

/** WebSocket client for one LAN counter; it journals at most one pending command at a time. */
public final class CounterLanClient implements AutoCloseable {
	public interface Journal { JSONObject read(); void save(JSONObject value); }
	/**
	 * The pending flag passed to failed reports whether a journaled command still awaits an
	 * outcome after the failure.
	 */
	public interface Events { void state(JSONObject value); void receipt(JSONObject value); void failed(String code, boolean pending); void notification(JSONObject value); }
	/**
	 * lastPing starts at Long.MIN_VALUE / 2 so that mono.now() - lastPing is huge without
	 * overflowing, which makes the first ping due immediately; displayed is -1 while no revision
	 * is on screen.
	 */
	private final URI endpoint; private final KeyPair identity; private final CounterWire.Binding binding; private final CounterWire.Grant self; private final String hostKey; private final Journal storage; private final Events events; private final CounterLanServer.Clock wall; private final CounterLanServer.Clock mono; private WebSocketClient socket; private CounterWire.Session session; private JSONObject journal; private JSONObject state; private long generation; private long freshAt; private long serverAt; private long clockAt; private long lastPing = Long.MIN_VALUE / 2; private String pingId; private long pingSent; private long pingAt; private long retryAt; private boolean running; private boolean available; private boolean firstSnapshot; private long displayed = -1;
	public CounterLanClient(String endpoint, KeyPair identity, CounterWire.Binding binding, CounterWire.Grant self, String hostKey, Journal storage, Events events, CounterLanServer.Clock wall, CounterLanServer.Clock mono) {
		// Only a plain ws URI with a host, path /counter/v1 and no user info, query or fragment
		// passes; anything else fails with INVALID_ENDPOINT.
		URI value=URI.create(endpoint); CounterException.require("ws".equals(value.getScheme())&&value.getHost()!=null&&"/counter/v1".equals(value.getPath())&&value.getUserInfo()==null&&value.getQuery()==null&&value.getFragment()==null,"INVALID_ENDPOINT"); this.endpoint=value; this.identity=identity; this.binding=binding; this.self=self; this.hostKey=hostKey; this.storage=storage; this.events=events; this.wall=wall; this.mono=mono;
		// A journal without nextSequence starts at 1, and the sequence must lie in
		// 1..1000000000001; only the four known keys are allowed.
		JSONObject saved=storage.read(); CounterModel.allow(saved,"nextSequence","pending","lastState","lastReceipt"); Object sequence=saved.opt("nextSequence"); if(sequence==null) sequence=1; CounterException.require(CounterJson.integer(sequence,1L,1000000000001L),"INVALID_JOURNAL"); journal=CounterModel.merge(saved,"nextSequence",sequence); for(String field:new String[]{"pending","lastState","lastReceipt"}) CounterException.require(!saved.has(field)||saved.isNull(field)||saved.opt(field) instanceof JSONObject,"INVALID_JOURNAL");
		// A journaled command must carry the current nextSequence, because nextSequence only
		// advances when a receipt clears the pending command.
		if(saved.optJSONObject("lastState")!=null) state=readState(saved.optJSONObject("lastState")); JSONObject pending=saved.optJSONObject("pending"); if(pending!=null){CounterJson.fields(pending,"command","deadline");CounterModel.command(pending.optJSONObject("command"));CounterException.require(pending.optJSONObject("command").optLong("sequence")==((Number)sequence).longValue()&&CounterJson.integer(pending.opt("deadline"),0L,9007199254740991L),"INVALID_JOURNAL");}
	}
	/**
	 * An empty clients object is added before restore, so stored and received states never need to
	 * carry clients.
	 */
	private JSONObject readState(JSONObject value){CounterJson.fields(value,"schema","counterId","epoch","revision","value","settings");return CounterModel.snapshot(CounterModel.restore(CounterModel.merge(value,"clients",new JSONObject()),binding.counter,binding.epoch));}
	/**
	 * Storage is written before the in-memory journal is replaced, so a throwing save leaves the
	 * journal unchanged.
	 */
	private void save(JSONObject value){storage.save(value);journal=value;}
	public synchronized JSONObject view(){return CounterWire.json("counterId",binding.counter,"available",available,"state",state==null?JSONObject.NULL:CounterModel.copy(state),"pending",journal.optJSONObject("pending")!=null,"serverNow",now());}
	public synchronized void start(){if(running)return;running=true;events.state(view());tick();}
	/**
	 * Incrementing generation first makes callbacks from the socket being closed ignore
	 * themselves. The next connect attempt is allowed one second later.
	 */
	private void disconnected(String code){generation++;CounterWire.Session oldSession=session;session=null;if(oldSession!=null)oldSession.close();WebSocketClient oldSocket=socket;socket=null;if(oldSocket!=null)CounterTransport.close(oldSocket,CloseFrame.NORMAL,"Counter client disconnected");available=false;displayed=-1;pingId=null;lastPing=Long.MIN_VALUE/2;retryAt=mono.now()+1_000;events.state(view());events.failed(code,journal.optJSONObject("pending")!=null);}
	@Override public synchronized void close(){if(!running)return;running=false;disconnected("STOPPED");}
	/**
	 * Before any state arrives this is the wall clock; afterwards it extrapolates the server time,
	 * e.g. serverAt 50000, clockAt 200 and mono 1200 give 51000.
	 */
	public synchronized long now(){return state==null?wall.now():serverAt+(mono.now()-clockAt);}
	/**
	 * The checks run in order: reconnect when no socket exists, drop if nothing fresh arrived for
	 * 10 s, drop if a ping went unanswered for 5 s, ping every 3 s (re-sending the ack for a
	 * still-displayed revision), then ask for recovery once a pending command passes its deadline.
	 */
	public synchronized void tick(){if(!running)return;if(socket==null){if(mono.now()>=retryAt)connect();return;}if(mono.now()-freshAt>10_000){disconnected("STALE");return;}if(session==null||!available)return;if(pingId!=null&&mono.now()-pingAt>5_000){disconnected("STALE");return;}if(pingId==null&&mono.now()-lastPing>=3_000){lastPing=mono.now();pingId=UUID.randomUUID().toString();pingSent=wall.now();pingAt=mono.now();send(CounterWire.json("type","ping","id",pingId,"clientSent",pingSent));if(displayed==state.optLong("revision"))send(CounterWire.json("type","ack","revision",displayed));}JSONObject pending=journal.optJSONObject("pending");if(pending!=null&&now()>pending.optLong("deadline"))recover();
	}
	/**
	 * The epoch captured here lets each callback check that it still belongs to the current
	 * connection.
	 */
	private void connect(){long epoch=++generation;freshAt=mono.now();firstSnapshot=true;socket=new WebSocketClient(endpoint){
		@Override public void onOpen(ServerHandshake handshake){}
		@Override public void onClose(int code,String reason,boolean remote){synchronized(CounterLanClient.this){if(epoch==generation)disconnected("DISCONNECTED");}}
		@Override public void onError(Exception error){synchronized(CounterLanClient.this){if(epoch==generation)disconnected("DISCONNECTED");}}
		// While no session exists, the message is treated as the handshake and the reply is sent
		// back. Frames are capped at 65536 bytes, and any runtime failure is logged and drops the
		// connection as INVALID_SESSION.
		@Override public void onMessage(String text){synchronized(CounterLanClient.this){if(epoch!=generation)return;try{JSONObject message=CounterJson.object(text.getBytes(StandardCharsets.UTF_8),65536);if(session==null){CounterWire.Client attached=new CounterWire.Client(identity,binding,self,hostKey,message);session=attached.session;send(attached.reply.toString());}else receive(session.open(message));}catch(RuntimeException invalid){Log.e("RallaNixCounter",(invalid instanceof CounterException?((CounterException)invalid).code:invalid.getClass().getName())+" "+Arrays.toString(invalid.getStackTrace()));disconnected("INVALID_SESSION");}}}};
		socket.setConnectionLostTimeout(10);socket.connect();
	}
	/**
	 * A failed send drops the connection instead of throwing to the caller.
	 */
	private void send(JSONObject inner){try{socket.send(session.seal(inner).toString());}catch(RuntimeException unavailable){disconnected("DISCONNECTED");}}
	/**
	 * A lower revision is rejected as a rollback, and an equal revision must match the current
	 * state canonically. A missing serverNow reaches here as -1 and is rejected.
	 */
	private void snapshot(JSONObject source,long at){JSONObject next=readState(source);if(state!=null){CounterException.require(next.optLong("revision")>=state.optLong("revision"),"STATE_ROLLBACK");if(next.optLong("revision")==state.optLong("revision"))CounterException.require(CounterModel.canonical(next).equals(CounterModel.canonical(state)),"STATE_CONFLICT");}CounterException.require(at>=0,"INVALID_MESSAGE");save(CounterModel.merge(journal,"lastState",next));state=next;freshAt=mono.now();serverAt=at;clockAt=freshAt;available=true;events.state(view());}
	/**
	 * Only the first snapshot after a connect triggers recovery of a command left pending across a
	 * reconnect or a restart.
	 */
	private void receive(JSONObject message){String type=CounterWire.string(message,"type");switch(type){case"snapshot":CounterJson.fields(message,"type","state","serverNow");snapshot(message.optJSONObject("state"),message.optLong("serverNow",-1));if(firstSnapshot){firstSnapshot=false;if(journal.optJSONObject("pending")!=null)recover();}break;
	case"health":CounterJson.fields(message,"type","status");CounterException.require("cashier".equals(self.role)&&message.optJSONObject("status")!=null,"INVALID_MESSAGE");events.notification(message);break;
	// The pong must echo the outstanding id and the exact clientSent time and arrive within 5 s.
	// Half the round trip is added, e.g. serverNow 10000 with rtt 80 sets serverAt to 10040.
	case"pong":CounterJson.fields(message,"type","id","clientSent","serverNow");CounterException.require(pingId!=null&&pingId.equals(message.opt("id"))&&CounterJson.integer(message.opt("clientSent"),pingSent,pingSent),"INVALID_MESSAGE");long rtt=mono.now()-pingAt;CounterException.require(rtt>=0&&rtt<=5_000&&CounterJson.integer(message.opt("serverNow"),0L,9007199254740991L),"INVALID_MESSAGE");serverAt=message.optLong("serverNow")+(rtt/2);clockAt=mono.now();freshAt=clockAt;pingId=null;break;
	case"receipt":receipt(message);break;
	// The server reports that the pending command never took effect, so it is dropped and nothing
	// remains pending.
	case"notApplied":CounterJson.fields(message,"type","id");if(matches(message)){save(CounterModel.merge(journal,"pending",JSONObject.NULL));events.state(view());events.failed("COMMAND_NOT_APPLIED",false);}break;
	// Playback-related messages are accepted only on a screen device; any unknown type is
	// rejected.
	case"error":error(message);break;case"prepare":case"audio":case"play":case"cancel":CounterException.require("screen".equals(self.role),"INVALID_MESSAGE");events.notification(message);break;default:throw new CounterException("INVALID_MESSAGE");}}
	/**
	 * Messages whose id differs from the pending command's id are ignored by the callers.
	 */
	private boolean matches(JSONObject message){JSONObject pending=journal.optJSONObject("pending");return pending!=null&&pending.optJSONObject("command").opt("id").equals(message.opt("id"));}
	/**
	 * The receipt must repeat the command's id and sequence, and currentRevision may not be below
	 * appliedRevision. Accepting it advances nextSequence, clears pending and keeps the receipt.
	 */
	private void receipt(JSONObject message){CounterJson.fields(message,"type","id","receipt");if(!matches(message))return;JSONObject value=message.optJSONObject("receipt");JSONObject command=journal.optJSONObject("pending").optJSONObject("command");CounterJson.fields(value,"id","sequence","appliedRevision","value","replayed","currentRevision");CounterException.require(command.opt("id").equals(value.opt("id"))&&CounterJson.integer(value.opt("sequence"),command.optLong("sequence"),command.optLong("sequence"))&&CounterJson.integer(value.opt("appliedRevision"),1L,CounterModel.REVISION_LIMIT)&&CounterJson.integer(value.opt("value"),0L,999999999L)&&value.opt("replayed") instanceof Boolean&&CounterJson.integer(value.opt("currentRevision"),value.optLong("appliedRevision"),CounterModel.REVISION_LIMIT),"INVALID_MESSAGE");save(CounterModel.merge(journal,"nextSequence",value.optLong("sequence")+1,"pending",JSONObject.NULL,"lastReceipt",value));events.receipt(CounterModel.copy(value));events.state(view());}
	/**
	 * The attached snapshot is applied using local server-time estimate. Sequence errors set
	 * running false before disconnecting, so tick never reconnects. A revision conflict on
	 * increment or decrement before the deadline is resent with the new expectedRevision, keeping
	 * id, sequence and deadline; any other code drops the command.
	 */
	private void error(JSONObject message){CounterJson.fields(message,"type","id","code","snapshot");if(!matches(message))return;JSONObject pending=journal.optJSONObject("pending");JSONObject command=pending.optJSONObject("command");String code=CounterWire.string(message,"code");snapshot(message.optJSONObject("snapshot"),now());if(Arrays.asList("ALREADY_APPLIED","SEQUENCE_REUSED","SEQUENCE_GAP").contains(code)){running=false;disconnected(code);return;}if("REVISION_CONFLICT".equals(code)&&Arrays.asList("increment","decrement").contains(command.opt("action"))&&now()<=pending.optLong("deadline")){JSONObject refreshed=CounterModel.merge(command,"expectedRevision",state.optLong("revision"));save(CounterModel.merge(journal,"pending",CounterModel.merge(pending,"command",refreshed)));sendPending();return;}save(CounterModel.merge(journal,"pending",JSONObject.NULL));events.state(view());events.failed(code,false);}
	/**
	 * Only a cashier with a snapshot fresher than 10 s and no pending command may issue one. The
	 * command is journaled before sending, with a deadline 5 s ahead in server time, so a crash
	 * after saving can still be recovered.
	 */
	public synchronized String command(String action,Long number,JSONObject settings){CounterException.require("cashier".equals(self.role),"FORBIDDEN");CounterException.require(available&&mono.now()-freshAt<=10_000,"UNAVAILABLE");CounterException.require(journal.optJSONObject("pending")==null,"COMMAND_PENDING");JSONObject command=CounterWire.json("id",UUID.randomUUID().toString(),"sequence",journal.optLong("nextSequence"),"expectedRevision",state.optLong("revision"),"action",action);if(number!=null)command=CounterModel.merge(command,"number",number);if(settings!=null)command=CounterModel.merge(command,"settings",settings);command=CounterModel.command(command);save(CounterModel.merge(journal,"pending",CounterWire.json("command",command,"deadline",now()+5_000)));events.state(view());sendPending();return command.optString("id");}
	private void sendPending(){JSONObject pending=journal.optJSONObject("pending");JSONObject command=pending.optJSONObject("command");send(CounterWire.json("type","command","id",command.opt("id"),"command",command,"deadline",pending.opt("deadline")));}
	/**
	 * Asks the server for the outcome of the pending command by id and sequence without resending
	 * it.
	 */
	private void recover(){JSONObject command=journal.optJSONObject("pending").optJSONObject("command");send(CounterWire.json("type","recover","id",command.opt("id"),"commandId",command.opt("id"),"sequence",command.opt("sequence")));}
	/**
	 * Acknowledges only the revision currently held; tick repeats this ack with each ping while it
	 * stays displayed.
	 */
	public synchronized void displayed(long revision){if(available&&"screen".equals(self.role)&&state.optLong("revision")==revision){displayed=revision;send(CounterWire.json("type","ack","revision",revision));}}
	/**
	 * Clearing displayed stops the repeated acks in tick.
	 */
	public synchronized void hidden(){displayed=-1;}
	/**
	 * Notifications are silently dropped while the connection is unavailable.
	 */
	public synchronized void notification(JSONObject value){CounterException.require("screen".equals(self.role),"FORBIDDEN");if(available)send(value);}
}
