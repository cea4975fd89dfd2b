/*
 * Replaces io.ratpack:ratpack-rocker (ratpack.rocker.RockerModule), which no registry here serves.
 * Only what this project calls is provided: a Guice module, installed with `new RockerModule()`,
 * that lets handlers `ctx.render(...)` any Rocker model.
 */
package ratpack.rocker;

import com.fizzed.rocker.ContentType;
import com.fizzed.rocker.RockerModel;
import com.fizzed.rocker.runtime.ArrayOfByteArraysOutput;
import com.google.inject.AbstractModule;

import javax.inject.Singleton;

import ratpack.handling.Context;
import ratpack.render.RendererSupport;

/**
 * Binds a Ratpack renderer of {@link RockerModel}.
 */
public final class RockerModule extends AbstractModule {

    @Override
    protected void configure() {
        bind(RockerRenderer.class);
    }

    /**
     * Renders the model to bytes and sends them, with the content type and charset of the
     * template's output (HTML templates as text/html, raw ones as text/plain).
     */
    @Singleton
    public static final class RockerRenderer extends RendererSupport<RockerModel> {

        @Override
        public void render(Context ctx, RockerModel model) throws Exception {
            ArrayOfByteArraysOutput output = model.render(ArrayOfByteArraysOutput.FACTORY);
            String mediaType = output.getContentType() == ContentType.HTML ? "text/html" : "text/plain";
            ctx.getResponse()
                .contentType(mediaType + ";charset=" + output.getCharset().name())
                .send(output.toByteArray());
        }
    }
}
