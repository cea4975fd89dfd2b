/*
 * Pairs a filename with a reactive-streams publisher of byte buffers carrying the part's content.
 */
package com.torronix.ratpack.content;

import io.netty.buffer.ByteBuf;

import org.reactivestreams.Publisher;

public final class ContentPart {

    public final String filename;
    public final Publisher<? extends ByteBuf> content;

    public ContentPart(String filename, Publisher<? extends ByteBuf> content) {
        this.filename = filename;
        this.content = content;
    }
}
