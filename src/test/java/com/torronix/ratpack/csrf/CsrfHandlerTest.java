package com.torronix.ratpack.csrf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;

import org.junit.jupiter.api.Test;

import ratpack.form.Form;
import ratpack.http.client.ReceivedResponse;
import ratpack.server.PublicAddress;
import ratpack.test.embed.EmbeddedApp;

class CsrfHandlerTest {

    @Test
    void acceptsTheIssuedTokenAndRefusesAnother() throws Exception {
        CsrfVerifier verifier = new CsrfVerifier();
        EmbeddedApp.of(server -> server.handlers(chain -> chain
            .all(new CsrfHandler(PublicAddress.of(URI.create("http://localhost"))))
            .get(ctx -> ctx.render(CsrfToken.current().token))
            .post("form", ctx -> ctx.parse(Form.class).then(form -> {
                if (!verifier.isValidForm(ctx, form)) {
                    throw new CsrfVerificationException();
                }
                ctx.render("accepted");
            }))
        )).test(client -> {
            // The first request gets a token and its cookie; the client sends the cookie back.
            String token = client.getText();

            ReceivedResponse accepted = client.requestSpec(r -> r.body(b -> b
                .type("application/x-www-form-urlencoded")
                .text(CsrfToken.FORM_FIELD_NAME + "=" + token))).post("form");
            assertEquals(200, accepted.getStatusCode());
            assertEquals("accepted", accepted.getBody().getText());

            ReceivedResponse refused = client.requestSpec(r -> r.body(b -> b
                .type("application/x-www-form-urlencoded")
                .text(CsrfToken.FORM_FIELD_NAME + "=not" + token))).post("form");
            assertEquals(400, refused.getStatusCode());
        });
    }
}
