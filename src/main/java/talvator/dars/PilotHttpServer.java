/*
 * Runs a NanoHTTPD server for the pilot page and refuses any caller that is not the local host.
 * The page, pairing and icon PNGs are served without a token. Every other path needs a secret that
 * DarsSettingsStore accepts, and those paths are then routed to store queries and updates or to
 * the map workspace layer. Exceptions on the main routes become HTTP 200 with a JSON body whose
 * code is 1, so clients must read failures from the body.
 */
package talvator.dars;

import android.util.Log;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

/**
 * Local HTTP backend for the pilot web page. Serves the page, icons, pairing,
 * the map workspace API, /live, /rc-status, /labels and /log, and answers a
 * JSON success for any other authorized path.
 */
public class PilotHttpServer extends NanoHTTPD {

	private static final String LOG_TAG = "DjiHttpServer";

	/**
	 * A hand-made status so that pairing lockouts can answer with 429.
	 */
	private static final Response.IStatus TOO_MANY_REQUESTS = new Response.IStatus() {
		@Override public int getRequestStatus() { return 429; }
		@Override public String getDescription() { return "429 Too Many Requests"; }
	};

	private final DarsSettingsStore store;
	private final String indexHtml;

	public PilotHttpServer(DarsSettingsStore store, String bindAddress, int port, String indexHtml) {
		super(bindAddress, port);
		this.store = store;
		this.indexHtml = indexHtml;
	}

	@Override
	public Response serve(IHTTPSession session) {
		// Checked before any routing, so even the page and icons return 403 to callers that are
		// not local.
		if (!DarsSettingsStore.isLocalHost(session.getRemoteIpAddress())) {
			return plainResponse(Response.Status.FORBIDDEN, "forbidden");
		}
		String path = session.getUri();
		Map<String, String> params = session.getParms();
		try {
			if ("/".equals(path) || "/pilot-login".equals(path)) {
				Response r = newFixedLengthResponse(Response.Status.OK,
						"text/html; charset=utf-8", indexHtml);
				r.addHeader("Cache-Control", "no-store");
				return r;
			}
			if ("/pair".equals(path)) {
				return pairResponse(params.get("pin"));
			}
			if ("/icon.png".equals(path) || "/drone.png".equals(path)
					|| "/operator.png".equals(path)) {
				// operator.png defaults to MODE_ACTIVE and the other icon paths to MODE_DEFAULT. A
				// numeric s overrides the mode, and a non-numeric s is ignored.
				int mode = "/operator.png".equals(path) ? IconRenderer.MODE_ACTIVE : IconRenderer.MODE_DEFAULT;
				String modeStr = params.get("s");
				if (modeStr != null) {
					try { mode = Integer.parseInt(modeStr); }
					catch (NumberFormatException ignored) {}
				}
				int color = IconRenderer.parseColor(params.get("c"));
				String fillStr = params.get("f");
				// When f is absent the fill is 0 rather than a parsed colour.
				int fill = fillStr != null ? IconRenderer.parseColor(fillStr) : 0;
				byte[] png = IconRenderer.getIconBytes(mode, color, fill);
				Response r = newFixedLengthResponse(Response.Status.OK, "image/png",
						new ByteArrayInputStream(png), png.length);
				r.addHeader("Cache-Control", "max-age=3600");
				return r;
			}

			// All remaining paths need a token, taken from the x-auth-token header or else the t parameter.
			String token = session.getHeaders().get("x-auth-token");
			if (token == null) token = params.get("t");
			// When neither the header nor t is present, matchesSecret receives null.
			if (!store.matchesSecret(token)) {
				Log.w(LOG_TAG, "401 " + path + " (no valid token)");
				return jsonResponse(Response.Status.UNAUTHORIZED,
						"{\"code\":401,\"message\":\"unauthorized\"}");
			}
			// Matches by suffix, so any path ending in /devices/topologies returns the device
			// list.
			if (path.endsWith("/devices/topologies")) {
				return jsonOk(store.buildDeviceList());
			}
			if (path.startsWith("/map/api/v1/workspaces/")) {
				return handleWorkspaceRoute(session, path);
			}
			if ("/live".equals(path)) {
				int code = -1;
				// A missing or non-numeric s leaves the code at -1, because parseInt on null also
				// throws and is caught here.
				try { code = Integer.parseInt(params.get("s")); } catch (Exception ignored) {}
				store.recordStatus(params.get("rc"), code, params.get("m"), params.get("d"));
				return jsonOk("{\"ok\":true}");
			}
			if ("/rc-status".equals(path)) {
				String rc = params.get("sn");
				// Upper-cases with Locale.US and strips everything outside A-Z and 0-9, so "ab-12
				// c" becomes "AB12C". A missing sn becomes the empty string.
				if (rc != null)
					rc = rc.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
				else
					rc = "";
				return jsonOk("{\"code\":0,\"data\":{\"linked\":"
						+ store.isGatewayOnline(rc) + "}}");
			}
			if ("/labels".equals(path)) {
				return jsonOk("{\"code\":0,\"data\":"
						+ DarsSettingsStore.buildLiveLabelsJson() + "}");
			}
			if ("/log".equals(path)) {
				String message = params.get("m");
				// A missing m is logged as "[PILOT] null" and passed as null to setLastPayload.
				Log.i(LOG_TAG, "[PILOT] " + message);
				store.setLastPayload(message);
				return jsonOk("{\"ok\":true}");
			}
			return jsonOk("{\"code\":0,\"message\":\"ok\",\"data\":{}}");
		} catch (Exception e) {
			Log.w(LOG_TAG, "serve failed: " + e);
			return jsonOk("{\"code\":1,\"message\":\"error\"}");
		}
	}

	/**
	 * Answers a pairing attempt made with the given pin.
	 */
	private Response pairResponse(String pin) {
		// OK maps to 200 and LOCKED to 429, and every other status maps to 403. Each reply carries
		// the store's body.
		DarsSettingsStore.AuthResult result = store.authenticate(pin);
		switch (result.status) {
			case OK:
				return jsonOk(result.body);
			case LOCKED:
				return jsonResponse(TOO_MANY_REQUESTS, result.body);
			default:
				return jsonResponse(Response.Status.FORBIDDEN, result.body);
		}
	}

	/**
	 * Returns "{}" when content-length is missing, unparsable, zero or negative, or above 256 *
	 * 1024 = 262144 bytes. Otherwise it allocates exactly that many bytes.
	 */
	private static String readRequestBody(IHTTPSession session) throws IOException {
		String contentLength = session.getHeaders().get("content-length");
		int len = 0;
		if (contentLength != null) {
			try {
				len = Integer.parseInt(contentLength.trim());
			} catch (NumberFormatException ignored) {
				len = 0;
			}
		}
		if (len <= 0 || len > 256 * 1024) {
			return "{}";
		}
		byte[] buf = new byte[len];
		InputStream in = session.getInputStream();
		int off = 0;
		// Reads until the declared length is reached. If the stream ends early, only the bytes
		// received are decoded.
		while (off < len) {
			int n = in.read(buf, off, len - off);
			if (n < 0) {
				break;
			}
			off += n;
		}
		return new String(buf, 0, off, StandardCharsets.UTF_8);
	}

	private Response handleWorkspaceRoute(IHTTPSession session, String path)
			throws Exception {
		GaldeTixLayer routes = store.getRoutes();
		// "/map/api/v1/workspaces/W/element-groups/G/elements" splits into nine parts: "", map,
		// api, v1, workspaces, W, element-groups, G, elements. The workspace part W is never read.
		// String.split drops trailing empty parts, so a trailing slash does not change the count.
		String[] segments = path.split("/");
		Method method = session.getMethod();

		if (segments.length >= 7 && "element-groups".equals(segments[6])) {
			if (segments.length == 7) {
				// A missing or empty group_id is passed through unchanged, and the log line
				// reports it as "(all)".
				String groupId = session.getParms().get("group_id");
				Log.i(LOG_TAG, "Pilot 2 fetched annotation layers" +
						(groupId != null && !groupId.isEmpty() ? " (group " + groupId + ")" : " (all)"));
				return jsonOk(routes.listGroups(groupId));
			}
			// Only POST and DELETE are handled here; any other method falls through to the generic
			// ok reply.
			if (segments.length == 9 && "elements".equals(segments[8])) {
				if (method == Method.POST) {
					return jsonOk(routes.createElement(segments[7],
							readRequestBody(session)));
				}
				if (method == Method.DELETE) {
					return jsonOk(routes.deleteGroup(segments[7]));
				}
			}
		} else if (segments.length == 8 && "elements".equals(segments[6])) {
			// "/map/api/v1/workspaces/W/elements/E" has eight parts, and E is at index 7. Only PUT
			// and DELETE act on it.
			if (method == Method.PUT) {
				return jsonOk(routes.updateElement(segments[7],
						readRequestBody(session)));
			}
			if (method == Method.DELETE) {
				return jsonOk(routes.deleteElement(segments[7]));
			}
		}

		// Unmatched shapes and methods still get a 200 success body.
		return jsonOk("{\"code\":0,\"message\":\"ok\",\"data\":{}}");
	}

	private Response jsonOk(String jsonBody) {
		return jsonResponse(Response.Status.OK, jsonBody);
	}

	/**
	 * Every JSON reply carries Cache-Control: no-store, whatever the status.
	 */
	private Response jsonResponse(Response.IStatus status, String jsonBody) {
		Response r = newFixedLengthResponse(status,
				"application/json; charset=utf-8", jsonBody);
		r.addHeader("Cache-Control", "no-store");
		return r;
	}

	private Response plainResponse(Response.IStatus status, String body) {
		return newFixedLengthResponse(status, "text/plain", body);
	}
}
