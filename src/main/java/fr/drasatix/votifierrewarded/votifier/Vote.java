package fr.drasatix.votifierrewarded.votifier;

import com.google.gson.JsonObject;

public record Vote(
    String serviceName,
    String username,
    String address,
    long timestamp,
    String uuid,
    String challenge
) {
    /** Builds a vote whose timestamp is given as text; falls back to the current time if unparsable */
    public Vote(String serviceName, String username, String address, String timestamp) {
        // A null or non-numeric timestamp falls back to the current time, because any exception
        // during parsing is caught.
        this(serviceName, username, address, parseTimestamp(timestamp), null, null);
    }

    /** Builds a vote from a JSON object, using defaults for missing fields */
    public Vote(JsonObject json) {
        // Missing uuid and challenge stay null; missing text fields get fixed placeholders.
        this(
            json.has("serviceName") ? json.get("serviceName").getAsString() : "unknown",
            json.has("username")    ? json.get("username").getAsString()    : "unknown",
            json.has("address")     ? json.get("address").getAsString()     : "0.0.0.0",
            json.has("timestamp")   ? json.get("timestamp").getAsLong()     : System.currentTimeMillis(),
            json.has("uuid")        ? json.get("uuid").getAsString()        : null,
            json.has("challenge")   ? json.get("challenge").getAsString()   : null
        );
    }

    private static long parseTimestamp(String ts) {
        try {
            return Long.parseLong(ts.trim());
        } catch (Exception e) {
            return System.currentTimeMillis();
        }
    }
}
