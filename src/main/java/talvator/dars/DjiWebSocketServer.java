/*
 * Runs a NanoWSD WebSocket server that admits only requests passing DarsSettingsStore.isLocalHost
 * and a matching x-auth-token. It tracks each open socket and pushes broadcast text to all of
 * them. Sockets join the shared list on open and leave it on close, on exception or on a failed
 * send. Sends run on one daemon thread, so broadcasts go out in call order and never block the
 * caller. shutdown stops only that thread.
 */
package talvator.dars;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Local WebSocket server that DJI Pilot 2 connects to. Text passed to
 * {@link #broadcast(String)} is sent to every connected client.
 */
public class DjiWebSocketServer extends NanoWSD {
	private static final String TAG = "DjiWsServer";
	private final DarsSettingsStore store;
	/**
	 * Copy-on-write, so the send loop can iterate while socket callbacks add or remove entries on
	 * other threads.
	 */
	private final CopyOnWriteArrayList<PilotWebSocket> sockets = new CopyOnWriteArrayList<>();
	private final ExecutorService txExecutor = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "dji-ws-tx");
		t.setDaemon(true);
		return t;
	});

	private class PilotWebSocket extends WebSocket {
		PilotWebSocket(NanoHTTPD.IHTTPSession session) {
			super(session);
		}

		@Override
		protected void onOpen() {
			sockets.add(this);
			Log.i(TAG, "Pilot 2 connected (total " + sockets.size() + ")");
			store.setLastPayload("WebSocket connected");
			// resend the map to the new client after a short delay
			Thread resendThread = new Thread(() -> {
				try {
					// The resend runs on its own daemon thread after 2000 ms, so onOpen returns at
					// once; an interrupt skips the resend.
					Thread.sleep(2000);
					store.getRoutes().resendAll();
				}
				catch (InterruptedException ignored) {
				}
			}, "dji-map-resend");
			resendThread.setDaemon(true);
			resendThread.start();
		}

		@Override
		protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
			sockets.remove(this);
			Log.i(TAG, "Pilot 2 disconnected (" + reason + "), total " + sockets.size());
			//set last payload
			String shownReason = (reason == null || reason.isEmpty()) ? String.valueOf(code) : reason;
			// A null or empty reason falls back to the close code's text, so the status never
			// reads "disconnected ()".
			store.setLastPayload("WebSocket disconnected (" + shownReason + ")");
		}

		@Override
		protected void onMessage(WebSocketFrame message) {
			// Incoming messages are ignored.
		}

		@Override
		protected void onPong(WebSocketFrame pong) {
			// no-op
		}

		@Override
		protected void onException(IOException exception) {
			sockets.remove(this);
		}
	}

	public DjiWebSocketServer(
			DarsSettingsStore store,
			String listenAddress,
			int port) {
		super(listenAddress, port);
		this.store = store;
	}

	@Override
	protected WebSocket openWebSocket(NanoHTTPD.IHTTPSession session) {
		return new PilotWebSocket(session);
	}

	@Override
	public NanoHTTPD.Response serve(NanoHTTPD.IHTTPSession session) {
		// only local clients are allowed
		if (!DarsSettingsStore.isLocalHost(session.getRemoteIpAddress()))
			return newFixedLengthResponse(
					NanoHTTPD.Response.Status.FORBIDDEN,
					"text/plain",
					"forbidden");

		Map<String, String> params = session.getParms();
		// The token is taken from the query parameter first and from the request header only when
		// the parameter is absent. A failed check answers 401 before any upgrade.
		String token = params.get("x-auth-token");
		if (token == null)
			token = session.getHeaders().get("x-auth-token");
		if (!store.matchesSecret(token)) {
			Log.w(TAG, "rejected WebSocket without a valid token from " + session.getRemoteIpAddress());
			return newFixedLengthResponse(
					NanoHTTPD.Response.Status.UNAUTHORIZED,
					"text/plain",
					"unauthorized");
		}
		// Only requests that pass both checks reach NanoWSD's own serve, which can then open a
		// PilotWebSocket.
		return super.serve(session);
	}

	public void broadcast(String text) {
		// After shutdown, isShutdown is true and the text is dropped. The catch below covers a
		// shutdown that lands between this check and execute.
		if (text == null || txExecutor.isShutdown())
			return;
		try {
			txExecutor.execute(() -> {
				for (PilotWebSocket ws : sockets) {
					try {
						ws.send(text);
					}
					catch (Exception e) {
						// A failed send drops that socket, so later broadcasts skip it.
						sockets.remove(ws);
					}
				}
			});
		}
		catch (RejectedExecutionException ignored) {
			// executor is gone
		}
	}

	public int getConnectionCount() {
		return sockets.size();
	}

	public void shutdown() {
		txExecutor.shutdownNow();
	}
}
