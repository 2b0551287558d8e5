/*
 * Keeps the latest decoded messages for one aircraft, one MutableLiveData channel per message
 * kind, next to a fixed MAC address. Setters and snapshot() are synchronized on the same object,
 * so a snapshot cannot interleave with those writes; the plain getters are not synchronized. Two
 * identifier slots are ranked by pickIdentifier, and only identifiers that pass getValidIdentifier
 * count. mergeAuthentication rebuilds paged authentication data in a private buffer.
 * advanceUpdateCycle copies the identifier slots into their snapshot channels at fixed steps of a
 * seven-call cycle.
 */
package talvator.dars;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import java.util.ArrayDeque;
import java.util.EnumSet;

/**
 * A single aircraft being tracked, keyed by its MAC address. Each received
 * value is held in its own {@link MutableLiveData} channel.
 */
public class AircraftObject {

	public static final int MAX_TRACK_POINTS = 10;

	public static class TrackPoint {
		public final double latitude;
		public final double longitude;
		public final long timestamp;
		public TrackPoint(double lat, double lng, long ts) {
			this.latitude = lat;
			this.longitude = lng;
			this.timestamp = ts;
		}
	}

	public final MutableLiveData<DurationRecord> connection = new MutableLiveData<>();

	public final MutableLiveData<BasicIdMessage> identifier1 = new MutableLiveData<>();

	public final MutableLiveData<BasicIdMessage> identifier2 = new MutableLiveData<>();

	/**
	 * These copies are written only by advanceUpdateCycle, so between those steps they can lag
	 * identifier1 and identifier2.
	 */
	public final MutableLiveData<BasicIdMessage> identifier1Snapshot = new MutableLiveData<>();
	public final MutableLiveData<BasicIdMessage> identifier2Snapshot = new MutableLiveData<>();

	public final MutableLiveData<Location2> location = new MutableLiveData<>();

	public final MutableLiveData<AuthMessage> authentication = new MutableLiveData<>();

	public final MutableLiveData<Mission> selfId = new MutableLiveData<>();

	public final MutableLiveData<OperatorLocation> position = new MutableLiveData<>();

	public final MutableLiveData<BoundedPayloadRecord> operatorId = new MutableLiveData<>();

	public final MutableLiveData<FaaRegistryData> faaRecord = new MutableLiveData<>();

	public final MutableLiveData<FccEquipmentData> fccEquipment = new MutableLiveData<>();

	/**
	 * Starts as an empty set, not null, so getFlags returns a set until setFlags stores something
	 * else.
	 */
	public final MutableLiveData<EnumSet<RemoteIdType>> flags = new MutableLiveData<>(EnumSet.noneOf(RemoteIdType.class));

	public final ArrayDeque<TrackPoint> trackHistory = new ArrayDeque<>();

	private final long macAddress;

	/**
	 * Paged authentication data is rebuilt here, each byte at the same offset it has in the
	 * incoming page's authData array.
	 */
	private final byte[] authDataBuffer = new byte[362];

	/**
	 * lastPageIndex, dataLength and lastTimestamp come from the most recent page 0 and are copied
	 * onto every merged result, including results for later pages.
	 */
	private int lastPageIndex;

	private int dataLength;

	private long lastTimestamp;

	/**
	 * Step counter for advanceUpdateCycle, running 0 through 6 and then wrapping to 0.
	 */
	private int stage = 0;

	public AircraftObject(long mac) {
		this.macAddress = mac;
	}

	/**
	 * Ranks serial numbers first, then CAA registration IDs, then any other valid ID, with id1
	 * winning ties at each level. For example, with id1 a valid CAA ID and id2 a valid serial
	 * number, id2 is returned. A non-null result always has a valid identifier string.
	 */
	public static BasicIdMessage pickIdentifier(BasicIdMessage id1, BasicIdMessage id2) {
		BasicIdMessage.IdType serial = BasicIdMessage.IdType.Serial_Number;
		if (getIdentifierOfType(id1, serial) != null) {
			return id1;
		}
		if (getIdentifierOfType(id2, serial) != null) {
			return id2;
		}
		BasicIdMessage.IdType caa = BasicIdMessage.IdType.CAA_Registration_ID;
		if (getIdentifierOfType(id1, caa) != null) {
			return id1;
		}
		if (getIdentifierOfType(id2, caa) != null) {
			return id2;
		}
		if (getValidIdentifier(id1) != null) {
			return id1;
		}
		if (getValidIdentifier(id2) != null) {
			return id2;
		}
		return null;
	}

	private static String getIdentifierOfType(BasicIdMessage msg, BasicIdMessage.IdType type) {
		if (msg != null && msg.getIdType() == type) {
			return getValidIdentifier(msg);
		}
		return null;
	}

	/**
	 * Trims the string, then rejects null, empty, the literal "Invalid ID String" and hex strings
	 * made only of zeros. The trimmed string is returned.
	 */
	public static String getValidIdentifier(BasicIdMessage msg) {
		if (msg == null) {
			return null;
		}
		String id = msg.getIdString();
		if (id == null) {
			return null;
		}
		id = id.trim();
		if (id.isEmpty() || id.equals("Invalid ID String")) {
			return null;
		}
		if (isZeroIdentifier(id)) {
			return null;
		}
		return id;
	}

	/**
	 * "0x0000" counts as zero and "0x00A0" does not; a bare "0x" is not treated as zero because
	 * the length check returns false first.
	 */
	private static boolean isZeroIdentifier(String id) {
		if (!id.startsWith("0x") || id.length() <= 2) {
			return false;
		}
		for (int i = 2; i < id.length(); i++) {
			if (id.charAt(i) != '0') {
				return false;
			}
		}
		return true;
	}

	public static boolean hasValidIdentifier(BasicIdMessage msg) {
		return getValidIdentifier(msg) != null;
	}

	public synchronized void setLocation(Location2 msg) {
		location.setValue(msg);
	}

	public synchronized void setAuthentication(AuthMessage msg) {
		authentication.setValue(msg);
	}

	public synchronized void setOperatorId(BoundedPayloadRecord msg) {
		operatorId.setValue(msg);
	}

	public synchronized void setSelfId(Mission msg) {
		selfId.setValue(msg);
	}

	public synchronized void setSystem(OperatorLocation op) {
		position.setValue(op);
	}

	public synchronized void setFlags(EnumSet<RemoteIdType> flags) {
		this.flags.setValue(flags);
	}

	/**
	 * Seven calls make one cycle: step 0 snapshots identifier1, step 3 may snapshot identifier2,
	 * step 6 resets, and the other steps only advance. Uses setValue, which LiveData requires on
	 * the main thread.
	 */
	public void advanceUpdateCycle() {
		switch (stage) {
			case 0:
				identifier1Snapshot.setValue(identifier1.getValue());
				stage++;
				break;
			case 3: {
				BasicIdMessage id2 = identifier2.getValue();
				// When slot 2 is empty or typed None, the copy is skipped and identifier2Snapshot
				// keeps its previous value.
				if (id2 != null && id2.getIdType() != BasicIdMessage.IdType.None) {
					identifier2Snapshot.setValue(identifier2.getValue());
				}
				stage++;
				break;
			}
			case 6:
				stage = 0;
				break;
			default:
				stage++;
				break;
		}
	}

	// Page 0 fills the first 17 bytes of the buffer; every later page adds 23 bytes.
	public AuthMessage mergeAuthentication(AuthMessage msg) {
		// Reuses the current authentication object when there is one and writes into it in place.
		// The result is returned but not put into the authentication channel.
		AuthMessage details = authentication.getValue();
		if (details == null) {
			details = new AuthMessage();
		}
		details.setAuthType(msg.getAuthType());
		details.setProtocolVersion(msg.getProtocolVersion());
		details.setMessageCounter(msg.getMessageCounter());
		int pagesStartIndex;
		int pageLength;
		int pageNumber = msg.getPageNumber();
		// Only page 0 refreshes the stored header values, and it covers buffer bytes 0 to 16.
		if (pageNumber == 0) {
			lastPageIndex = msg.getLastPageIndex();
			dataLength = msg.getDataLength();
			lastTimestamp = msg.getLastTimestamp();
			pagesStartIndex = 0;
			pageLength = 17;
		} else {
			// Later pages start at 17 + (page - 1) * 23; for example, page 3 starts at 17 + 2 * 23
			// = 63 and fills bytes 63 to 85.
			pagesStartIndex = pageNumber - 1;
			pageLength = 23;
			pagesStartIndex *= pageLength;
			pagesStartIndex += 17;
		}
		byte[] authData = msg.getAuthData();
		// Negative pages, and pages whose slice reaches past the end of authData, copy nothing,
		// but the header values and buffer are still returned.
		if (pageNumber >= 0 && pageNumber <= (authDataBuffer.length - 17) / 23 + 1
				&& authData != null && authData.length >= pagesStartIndex + pageLength) {
			for (int i = pagesStartIndex; i < pagesStartIndex + pageLength; i++) {
				// The source and target use the same index, so authData must hold the page at its
				// final offset rather than at index 0.
				authDataBuffer[i] = authData[i];
			}
		}
		details.setReceivedAt(msg.getReceivedAt());
		details.setLastPageIndex(lastPageIndex);
		details.setDataLength(dataLength);
		details.setLastTimestamp(lastTimestamp);
		// Passes authDataBuffer itself, and later merges keep writing into it.
		details.setAuthData(authDataBuffer);
		return details;
	}

	public synchronized void setConnection(DurationRecord state) {
		connection.setValue(state);
	}

	public synchronized void setIdentifier1(BasicIdMessage d) {
		identifier1.setValue(d);
	}

	public synchronized void setIdentifier2(BasicIdMessage d) {
		identifier2.setValue(d);
	}

	public synchronized void setFaaRecord(FaaRegistryData record) {
		faaRecord.setValue(record);
	}

	public synchronized void setFccEquipment(FccEquipmentData equipment) {
		fccEquipment.setValue(equipment);
	}

	public DurationRecord getConnection() {
		return connection.getValue();
	}

	public FaaRegistryData getFaaRecord() {
		return faaRecord.getValue();
	}

	public FccEquipmentData getFccEquipment() {
		return fccEquipment.getValue();
	}

	public long getAddress() {
		return macAddress;
	}

	public BasicIdMessage getIdentifier() {
		return pickIdentifier(getIdentifier1(), getIdentifier2());
	}

	public BasicIdMessage getIdentifier1() {
		return identifier1.getValue();
	}

	public BasicIdMessage getIdentifier2() {
		return identifier2.getValue();
	}

	public Location2 getLocation() {
		return location.getValue();
	}

	public AuthMessage getAuthentication() {
		return authentication.getValue();
	}

	public BoundedPayloadRecord getOperatorId() {
		return operatorId.getValue();
	}

	public Mission getSelfId() {
		return selfId.getValue();
	}

	public OperatorLocation getSystem() {
		return position.getValue();
	}

	public EnumSet<RemoteIdType> getFlags() {
		return flags.getValue();
	}

	public String getIdentityString() {
		// Non-null exactly when getIdentifier finds a message, because pickIdentifier returns only
		// messages with a valid identifier string.
		BasicIdMessage id = getIdentifier();
		if (id != null) {
			return getValidIdentifier(id);
		}
		return null;
	}

	@NonNull
	@Override
	public String toString() {
		return "AircraftObject{" +
				"macAddress=" + macAddress +
				", identification1=" + getValidIdentifier(getIdentifier1()) +
				", identification2=" + getValidIdentifier(getIdentifier2()) +
				'}';
	}

	/**
	 * Reads every channel under the same lock as the synchronized setters, so no setter runs in
	 * the middle of building the snapshot.
	 */
	public synchronized AircraftSnapshot snapshot() {
		return new AircraftSnapshot(
				macAddress,
				connection.getValue(),
				identifier1.getValue(),
				identifier2.getValue(),
				location.getValue(),
				authentication.getValue(),
				selfId.getValue(),
				position.getValue(),
				operatorId.getValue(),
				faaRecord.getValue(),
				fccEquipment.getValue(),
				flags.getValue());
	}
}
