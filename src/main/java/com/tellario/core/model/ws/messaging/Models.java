/*
 * Defines the websocket message model, in which a message pairs a header with a typed body. The
 * header names the operation, the access token, the base path and session, the operation it
 * replies to, and a fixed route. Bodies are written to JSON with their class name so that a reader
 * can rebuild the right subclass, and any body can carry validation errors. Chunked bodies send
 * their chunk type as an int, which is mapped back to a constant through the chunk-type lookup.
 */
package com.tellario.core.model.ws.messaging;

import com.tellario.core.model.ValidationErrorCollection;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The messages exchanged with the platform over a websocket: a header that routes and signs the
 * message, and a body that names its class in JSON.
 */
public class Models {

    /**
     * The body type T must extend the body base class. The no-argument constructor and the setters
     * leave both parts null until they are set.
     */
    public static class WebSocketMessage<T extends WebSocketMessageBody> {

        private WebSocketMessageHeader webSocketMessageHeader;
        private T webSocketMessageBody;

        public WebSocketMessage() {
        }

        public WebSocketMessage(WebSocketMessageHeader webSocketMessageHeader, T webSocketMessageBody) {
            this.webSocketMessageHeader = webSocketMessageHeader;
            this.webSocketMessageBody = webSocketMessageBody;
        }

        public WebSocketMessageHeader getWebSocketMessageHeader() {
            return webSocketMessageHeader;
        }

        public void setWebSocketMessageHeader(WebSocketMessageHeader webSocketMessageHeader) {
            this.webSocketMessageHeader = webSocketMessageHeader;
        }

        public T getWebSocketMessageBody() {
            return webSocketMessageBody;
        }

        public void setWebSocketMessageBody(T webSocketMessageBody) {
            this.webSocketMessageBody = webSocketMessageBody;
        }
    }

    /**
     * Who sends the message, in which session, and the operation it starts or answers.
     */
    public static class WebSocketMessageHeader {

        /**
         * Identifies the operation; BasePrincipalHelper reads it from the message stored on the
         * current principal.
         */
        private String operationsKey;
        private String accessToken;
        private String basePath;
        private String sessionString;
        /**
         * Ties an answer to the operations key of the message it replies to.
         */
        private String replyToOperationsKey;
        private WebSocketMessageHeaderFixed webSocketMessageHeaderFixed;

        public WebSocketMessageHeader() {
        }

        public WebSocketMessageHeader(String operationsKey, String accessToken, String basePath, String sessionString, String replyToOperationsKey,
                                      WebSocketMessageHeaderFixed webSocketMessageHeaderFixed) {
            this.operationsKey = operationsKey;
            this.accessToken = accessToken;
            this.basePath = basePath;
            this.sessionString = sessionString;
            this.replyToOperationsKey = replyToOperationsKey;
            this.webSocketMessageHeaderFixed = webSocketMessageHeaderFixed;
        }

        public String getOperationsKey() {
            return operationsKey;
        }

        public void setOperationsKey(String operationsKey) {
            this.operationsKey = operationsKey;
        }

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public String getBasePath() {
            return basePath;
        }

        public void setBasePath(String basePath) {
            this.basePath = basePath;
        }

        public String getSessionString() {
            return sessionString;
        }

        public void setSessionString(String sessionString) {
            this.sessionString = sessionString;
        }

        public String getReplyToOperationsKey() {
            return replyToOperationsKey;
        }

        public void setReplyToOperationsKey(String replyToOperationsKey) {
            this.replyToOperationsKey = replyToOperationsKey;
        }

        public WebSocketMessageHeaderFixed getWebSocketMessageHeaderFixed() {
            return webSocketMessageHeaderFixed;
        }

        public void setWebSocketMessageHeaderFixed(WebSocketMessageHeaderFixed webSocketMessageHeaderFixed) {
            this.webSocketMessageHeaderFixed = webSocketMessageHeaderFixed;
        }

        /**
         * The route of a connection's messages: the action, the side that sends and the API that
         * handles it.
         */
        public static class WebSocketMessageHeaderFixed {

            private String path;
            private String fromPath;
            private String toPath;

            public WebSocketMessageHeaderFixed() {
            }

            public WebSocketMessageHeaderFixed(String path, String fromPath, String toPath) {
                this.path = path;
                this.fromPath = fromPath;
                this.toPath = toPath;
            }

            public String getPath() {
                return path;
            }

            public void setPath(String path) {
                this.path = path;
            }

            public String getFromPath() {
                return fromPath;
            }

            public void setFromPath(String fromPath) {
                this.fromPath = fromPath;
            }

            public String getToPath() {
                return toPath;
            }

            public void setToPath(String toPath) {
                this.toPath = toPath;
            }
        }
    }

    @JsonTypeInfo(use = JsonTypeInfo.Id.CLASS)
    public abstract static class WebSocketMessageBody implements Serializable {

        /**
         * Validation errors ride in the body, so any body subclass can return them alongside its
         * own fields.
         */
        private ValidationErrorCollection errors;

        public ValidationErrorCollection getErrors() {
            return errors;
        }

        public void setErrors(ValidationErrorCollection errors) {
            this.errors = errors;
        }
    }

    /**
     * One part of an answer sent in parts; the EOF part is the last.
     */
    public static class ChunkedWebSocketMessageBody extends WebSocketMessageBody {

        private ChunkType chunkType;
        private String data;

        public ChunkedWebSocketMessageBody() {
        }

        public ChunkedWebSocketMessageBody(ChunkType chunkType, String data) {
            this.chunkType = chunkType;
            this.data = data;
        }

        /**
         * This getter and its setter are hidden from JSON, so the chunk type travels only as the
         * int from getChunkTypeValue and setChunkTypeValue.
         */
        @JsonIgnore
        public ChunkType getChunkType() {
            return chunkType;
        }

        @JsonIgnore
        public void setChunkType(ChunkType chunkType) {
            this.chunkType = chunkType;
        }

        /**
         * Returns Integer, so a body with no chunk type writes null instead of failing; EOF gives
         * 2.
         */
        public Integer getChunkTypeValue() {
            return chunkType == null ? null : chunkType.getValue();
        }

        /**
         * An unlisted number such as 3 finds no entry in the lookup and leaves the chunk type
         * null, which getChunkTypeValue then returns as null.
         */
        public void setChunkTypeValue(int chunkType) {
            setChunkType(ChunkType.valueOf(chunkType));
        }

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }

    /**
     * DATA travels as 1 and EOF as 2. Values must stay unique, because the lookup keeps only the
     * last constant put for a value.
     */
    public enum ChunkType {
        DATA(1),
        EOF(2);

        /**
         * Filled when the enum class initialises, after all constants exist, so the lookup is
         * complete before valueOf(int) can run.
         */
        private static final Map<Integer, ChunkType> map = new HashMap<>();
        static {
            for (ChunkType chunkType : ChunkType.values()) {
                map.put(chunkType.value, chunkType);
            }
        }

        /**
         * Returns null for an unlisted value.
         */
        public static ChunkType valueOf(int value) {
            // Autoboxes the int for the lookup, so 1 gives DATA and 2 gives EOF.
            return map.get(value);
        }

        public int getValue() {
            return value;
        }

        final int value;
        ChunkType(int value) {
            this.value = value;
        }
    }
}
