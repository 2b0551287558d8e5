/*
 * One page of the Remote ID Authentication message (ASTM F3411 message type 2), or the pages of
 * one aircraft merged by AircraftObject.mergeAuthentication. Page 0 carries the last page index, the
 * data length, the timestamp and the first 17 data bytes; pages 1 to 15 carry 23 bytes each.
 * The data array holds each page at its offset in the whole (page n from 17 + 23 * (n - 1)),
 * which is what mergeAuthentication copies from.
 */
package talvator.dars;

import android.content.res.Resources;

import com.galdetix.android.droneid.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class AuthMessage extends VersionedStatus {

    /** Authentication types by code: 0 to 5, 6 to 9 reserved, 10 to 15 for private use. */
    public enum AuthType {
        None, UAS_ID_Signature, Operator_ID_Signature, Message_Set_Signature, Network_Remote_ID,
        Specific_Method, Reserved, Private_Use
    }

    private AuthType authType = AuthType.None;
    int pageNumber;
    private int lastPageIndex;
    private int dataLength;
    /** Unix seconds, 0 when unknown. */
    private long lastTimestamp;
    private byte[] authData = new byte[0];
    private long receivedAt;

    public AuthType getAuthType() {
        return authType;
    }

    public void setAuthType(AuthType type) {
        authType = type;
    }

    public void setAuthType(int code) {
        authType = code >= 0 && code <= 5 ? AuthType.values()[code]
                : code >= 6 && code <= 9 ? AuthType.Reserved
                : code >= 10 && code <= 15 ? AuthType.Private_Use : AuthType.None;
    }

    public int getProtocolVersion() {
        return getVersion();
    }

    public void setProtocolVersion(int version) {
        setVersion(version);
    }

    public int getMessageCounter() {
        return getCount();
    }

    public void setMessageCounter(int counter) {
        setCount(counter);
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /** The last page index (page 0 only). */
    public int getLastPageIndex() {
        return lastPageIndex;
    }

    public void setLastPageIndex(int index) {
        lastPageIndex = index;
    }

    /** The length in bytes of the authentication data (page 0 only). */
    public int getDataLength() {
        return dataLength;
    }

    public void setDataLength(int length) {
        dataLength = length;
    }

    public long getLastTimestamp() {
        return lastTimestamp;
    }

    public void setLastTimestamp(long unixSeconds) {
        lastTimestamp = unixSeconds;
    }

    public byte[] getAuthData() {
        return authData;
    }

    public void setAuthData(byte[] data) {
        authData = data;
    }

    /** Wall-clock time of reception in milliseconds. */
    public long getReceivedAt() {
        return receivedAt;
    }

    public void setReceivedAt(long millis) {
        receivedAt = millis;
    }

    public String getAuthLastPageIndexAsString() {
        return String.valueOf(lastPageIndex);
    }

    public String getAuthLengthAsString() {
        return dataLength + " B";
    }

    public String getAuthTimestampAsString(Resources res) {
        if (lastTimestamp <= 0) {
            return res.getString(R.string.unknown);
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(lastTimestamp * 1000L));
    }

    /** The data bytes in hex, up to the declared length. */
    public String getDataHex() {
        int n = Math.min(dataLength, authData.length);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(String.format(Locale.US, "%02X", authData[i] & 0xFF));
        }
        return sb.toString();
    }
}
