/*
 * Reads typed values from a JSON object by key, treating a missing key and a value of the wrong
 * type alike. The optional, empty-string and boolean readers fall back to empty, "" or false. The
 * OrFail readers throw JsonParseException with a message naming the key.
 */
package gg.garmevex.mcup.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import mjson.Json;

public class JsonUtil {

    public static Optional<String> getOptionalString(Json json, String key) throws JsonParseException {
        Json jString = json.at(key);
        if (jString == null) {
            return Optional.empty();
        }
        if (!jString.isString()) {
            return Optional.empty();
        }
        return Optional.of(jString.asString());
    }

    public static String getStringOrFail(Json json, String key) throws JsonParseException {
        Json jString = json.at(key);
        if (jString == null) {
            throw new JsonParseException("No such key " + key);
        }
        if (!jString.isString()) {
            throw new JsonParseException(key + " is not a string: " + jString);
        }
        return jString.asString();
    }

    public static String getStringOrEmpty(Json json, String key) {
        Json jString = json.at(key);
        if (jString == null || !jString.isString()) {
            return "";
        }
        return jString.asString();
    }

    /**
     * A missing or non-string key and an unparsable string both end in JsonParseException. For the
     * unparsable string, the URISyntaxException is kept as the cause.
     */
    public static URI getUriOrFail(Json json, String key) {
        String uriString = getStringOrFail(json, key);
        try {
            return new URI(uriString);
        } catch (URISyntaxException e) {
            throw new JsonParseException("Could not parse URI: " + uriString, e);
        }
    }

    public static boolean getBooleanOrFalse(Json json, String key) {
        Json jBool = json.at(key);
        // A string such as "true" is not a JSON boolean and reads as false.
        if (jBool == null || !jBool.isBoolean()) {
            return false;
        }
        return jBool.asBoolean();
    }

    /**
     * Unchecked, so the throws clauses on the readers are informational and callers are not forced
     * to catch it.
     */
    public static class JsonParseException extends RuntimeException {
        public JsonParseException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }

        public JsonParseException(Throwable cause) {
            super(cause);
        }

        public JsonParseException(String message, Throwable cause) {
            super(message, cause);
        }

        public JsonParseException(String message) {
            super(message);
        }

        public JsonParseException() {
        }
    }
}
