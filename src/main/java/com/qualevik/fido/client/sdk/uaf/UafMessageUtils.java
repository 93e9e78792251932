package com.qualevik.fido.client.sdk.uaf;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.qualevik.fido.client.sdk.core.Error;
import com.qualevik.fido.client.sdk.exception.UafProcessingException;
import com.qualevik.fido.client.sdk.model.OperationHeader;
import com.qualevik.fido.client.sdk.model.UafProtocolMessageBase;

import app.fido.protocol.UafRequest;
import app.fido.protocol.UafResponse;

/**
 * Parsing and checks of UAF protocol messages (UAF 1.1 protocol, section 3).
 */
public class UafMessageUtils {

    public enum OpDirection {
        Request,
        Response
    }

    /**
     * Parses a UAF message array (bare, or inside a UAFMessage object's "uafProtocolMessage") and
     * checks each header: a known version, the operation (any of Reg, Auth, Dereg when op is
     * null), an app id no longer than 512. Requests parse as UafRequest, responses as UafResponse.
     */
    public static UafProtocolMessageBase[] validateUafMessage(String uaf, OpDirection direction, String op) {
        UafProtocolMessageBase[] messages;
        try {
            JsonElement json = JsonParser.parseString(uaf);
            if (json.isJsonObject()) {
                JsonObject wrapper = json.getAsJsonObject();
                json = JsonParser.parseString(wrapper.get("uafProtocolMessage").getAsString());
            }
            Class<? extends UafProtocolMessageBase[]> type =
                    direction == OpDirection.Request ? UafRequest[].class : UafResponse[].class;
            messages = new Gson().fromJson(json, type);
        } catch (RuntimeException e) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        if (messages == null || messages.length == 0) {
            throw new UafProcessingException(Error.PROTOCOL_ERROR);
        }
        for (UafProtocolMessageBase message : messages) {
            OperationHeader header = message == null ? null : message.header;
            if (header == null || header.upv == null || header.op == null) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            if (op == null ? !header.op.matches("Reg|Auth|Dereg") : !op.equals(header.op)) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            if (header.appID != null && header.appID.length() > 512) {
                throw new UafProcessingException(Error.PROTOCOL_ERROR);
            }
            if (header.exts == null) {
                header.exts = new com.qualevik.fido.client.sdk.model.Extension[0];
            }
        }
        if (getMostPreferredMessageIndex(messages) < 0) {
            throw new UafProcessingException(Error.UNSUPPORTED_VERSION);
        }
        return messages;
    }

    /** The index of the message with the highest version this client speaks (1.1, then 1.0), or -1. */
    public static int getMostPreferredMessageIndex(UafProtocolMessageBase[] messages) {
        int best = -1;
        int bestMinor = -1;
        for (int i = 0; i < messages.length; i++) {
            if (messages[i].header.upv.major == 1 && messages[i].header.upv.minor <= 1
                    && messages[i].header.upv.minor > bestMinor) {
                best = i;
                bestMinor = messages[i].header.upv.minor;
            }
        }
        return best;
    }
}
