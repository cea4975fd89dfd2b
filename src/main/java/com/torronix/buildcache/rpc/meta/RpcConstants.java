package com.torronix.buildcache.rpc.meta;

import io.netty.util.AsciiString;

public final class RpcConstants {

    /**
     * Jackson's binary JSON format, accepted and answered beside application/json.
     */
    public static final CharSequence SMILE_CONTENT_TYPE = AsciiString.cached("application/x-jackson-smile");

    /**
     * Answer type of endpoints whose response is a ResponseBody.
     */
    public static final CharSequence RAW_STREAM_CONTENT_TYPE = AsciiString.cached("application/octet-stream");

    /**
     * Request header that carries the RpcSessionToken of a signed-in caller.
     */
    public static final String SESSION_TOKEN_HEADER = "X-Build-Cache-Node-Session-Token";

    private RpcConstants() {
    }
}
