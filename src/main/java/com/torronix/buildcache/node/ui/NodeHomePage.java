/*
 * Renders the node home page as HTML through Rocker. create fills the model, buildTemplate copies
 * its five values into a new Template, and __doRender writes BuildCacheNodePageLayout with the
 * page body nested inside it. The body alternates fixed HTML fragments, turned into UTF-8 byte
 * arrays once per class, with values written by renderValue. The status message and the CSRF
 * inputs go through raw so their markup is kept. status and state must be non-null; a null
 * registration gives empty connection fields and a required secret.
 */
package com.torronix.buildcache.node.ui;

import com.fizzed.rocker.ContentType;
import com.fizzed.rocker.RenderingException;
import com.fizzed.rocker.RockerContent;
import com.fizzed.rocker.runtime.DefaultRockerModel;
import com.fizzed.rocker.runtime.DefaultRockerTemplate;
import com.fizzed.rocker.runtime.PlainTextUnloadedClassLoader;
import com.torronix.buildcache.common.operation.AccessLevel;
import com.torronix.buildcache.common.operation.CacheUser;
import com.torronix.buildcache.node.registration.NodeRegistrationSettings;
import com.torronix.ratpack.csrf.CsrfToken;

import java.io.IOException;
import java.time.LocalDate;
import java.util.List;

/**
 * The node's home page, wrapped in BuildCacheNodePageLayout: the controller connection status, the
 * cache size and settings, and the forms NodeUiRoutes binds (purge, target cache size, max artifact
 * size, registration, credentials), each carrying the request's CSRF token field. The token is read
 * from the execution at render time, so rendering must happen after CsrfHandler ran.
 */
public class NodeHomePage extends DefaultRockerModel {

  /**
   * Set on every Template in its constructor; with HTML, renderValue escapes each value it writes,
   * which is why the status message and the CSRF input are wrapped in raw.
   */
  public static final ContentType CONTENT_TYPE = ContentType.HTML;

  /**
   * Reported through __internal as the template's name and package, set in the Template
   * constructor.
   */
  public static final String TEMPLATE_NAME = "NodeHomePage.rocker.html";

  public static final String PACKAGE_NAME = "com.torronix.buildcache.node.ui";

  /**
   * Read only by the Template constructor; each setter returns this so that create can chain them.
   */
  private NodeRegistrationSettings registration;
  private CacheStateSnapshot state;
  private UiStatus status;
  /**
   * now and appId are not used by the body: __doRender passes them to
   * BuildCacheNodePageLayout.create.
   */
  private LocalDate now;
  private String appId;

  public NodeHomePage setRegistration(final NodeRegistrationSettings registration) {
    this.registration = registration;
    return this;
  }

  public NodeRegistrationSettings getRegistration() {
    return registration;
  }

  public NodeHomePage setState(final CacheStateSnapshot state) {
    this.state = state;
    return this;
  }

  public CacheStateSnapshot getState() {
    return state;
  }

  public NodeHomePage setStatus(final UiStatus status) {
    this.status = status;
    return this;
  }

  public UiStatus getStatus() {
    return status;
  }

  public NodeHomePage setNow(final LocalDate now) {
    this.now = now;
    return this;
  }

  public LocalDate getNow() {
    return now;
  }

  public NodeHomePage setAppId(final String appId) {
    this.appId = appId;
    return this;
  }

  public String getAppId() {
    return appId;
  }

  /**
   * registration is null while the node has never been registered.
   */
  public static NodeHomePage create(final NodeRegistrationSettings registration, final CacheStateSnapshot state, final UiStatus status, final LocalDate now, final String appId) {
    // No argument is checked here, so a null status or state fails only once rendering starts,
    // when renderBody reads status.error or calls state.describe().
    return new NodeHomePage()
      .setRegistration(registration)
      .setState(state)
      .setStatus(status)
      .setNow(now)
      .setAppId(appId);
  }

  /**
   * A new Template is built for each render and copies the model's field values at that moment, so
   * calling a setter afterwards does not change a template that already exists.
   */
  @Override
  protected DefaultRockerTemplate buildTemplate() throws RenderingException {
    return new Template(this);
  }

  /**
   * The static HTML fragments, looked up by class name and constant name in Template's static
   * block.
   */
  private static class PlainText {
    /**
     * The fragments are listed in the order renderBody writes them, with two exceptions.
     * PLAIN_TEXT_20_0 is reused for every value attribute that follows a bracketed index.
     * PLAIN_TEXT_27_0 to PLAIN_TEXT_30_0 make up the option list that renderLevelOptions writes.
     */
    private static final String PLAIN_TEXT_0_0 = "\n<div id=\"node-status\" class=\"section status";
    /**
     * Written only when status.error is true, which turns the opening tag into class="section
     * status error".
     */
    private static final String PLAIN_TEXT_1_0 = " error";
    private static final String PLAIN_TEXT_2_0 = "\">\n    <h2>Status</h2>\n    <p class=\"status-message\">";
    private static final String PLAIN_TEXT_3_0 = "</p>\n</div>\n<div id=\"cache\" class=\"section\">\n    <h2>Cache</h2>\n    <p class=\"cache-size\">";
    private static final String PLAIN_TEXT_4_0 = "</p>\n    <form class=\"node-form\" method=\"post\" action=\"/purge\" data-confirm=\"Remove every entry from the cache?\">\n        ";
    private static final String PLAIN_TEXT_5_0 = "\n        <button type=\"submit\">Purge cache</button>\n    </form>\n    <form class=\"node-form\" method=\"post\" action=\"/target-cache-size\">\n        ";
    /**
     * The value attribute is filled with state.settings.targetCacheSize; min and required are
     * checked by the browser before it submits.
     */
    private static final String PLAIN_TEXT_6_0 = "\n        <label>Target cache size (MB) <input type=\"number\" name=\"targetCacheSize\" min=\"1\" required value=\"";
    private static final String PLAIN_TEXT_7_0 = "\"></label>\n        <button type=\"submit\">Save</button>\n    </form>\n    <form class=\"node-form\" method=\"post\" action=\"/max-artifact-size\">\n        ";
    private static final String PLAIN_TEXT_8_0 = "\n        <label>Maximum artifact size (MB) <input type=\"number\" name=\"maxArtifactSize\" min=\"1\" required value=\"";
    private static final String PLAIN_TEXT_9_0 = "\"></label>\n        <button type=\"submit\">Save</button>\n    </form>\n</div>\n<div id=\"registration\" class=\"section\">\n    <h2>Acme Hub connection</h2>\n    <form class=\"node-form\" method=\"post\" action=\"/registration\">\n        ";
    private static final String PLAIN_TEXT_10_0 = "\n        <label>Acme Hub address <input type=\"url\" name=\"controllerAddress\" required value=\"";
    private static final String PLAIN_TEXT_11_0 = "\"></label>\n        <label>Node address <input type=\"url\" name=\"address\" required value=\"";
    /**
     * The key is written back as the field's value, but the secret below never is.
     */
    private static final String PLAIN_TEXT_12_0 = "\"></label>\n        <label>Key <input type=\"text\" name=\"key\" required value=\"";
    /**
     * Once registered, an empty secret keeps the stored one (the route sends it as the default).
     */
    private static final String PLAIN_TEXT_13_0 = "\"></label>\n        <label>Secret <input type=\"password\" name=\"secret\"";
    /**
     * Used when registration is null, so the first registration cannot be submitted without a
     * secret.
     */
    private static final String PLAIN_TEXT_14_0 = " required";
    private static final String PLAIN_TEXT_15_0 = " placeholder=\"(unchanged)\"";
    private static final String PLAIN_TEXT_16_0 = "></label>\n        <button type=\"submit\">Save</button>\n    </form>\n</div>\n<div id=\"credentials\" class=\"section\">\n    <h2>Cache access</h2>\n    <form class=\"node-form\" id=\"credentials-form\" method=\"post\" action=\"/credentials\">\n        ";
    private static final String PLAIN_TEXT_17_0 = "\n        <label>Anonymous access <select name=\"anonymousLevel\">\n            <option value=\"\">None</option>\n            ";
    private static final String PLAIN_TEXT_18_0 = "\n        </select></label>\n        <table class=\"users\">\n            <thead><tr><th>Username</th><th>Password</th><th>Access</th><th>Note</th><th></th></tr></thead>\n            <tbody>";
    /**
     * Every input in a row carries the same bracketed index, which ties username, password, level
     * and note to one user; the second row, for example, posts username[1], password[1], level[1]
     * and note[1].
     */
    private static final String PLAIN_TEXT_19_0 = "\n                <tr class=\"user\"><td><input type=\"text\" data-field=\"username\" name=\"username[";
    private static final String PLAIN_TEXT_20_0 = "]\" value=\"";
    private static final String PLAIN_TEXT_21_0 = "\"></td><td><input type=\"password\" data-field=\"password\" name=\"password[";
    private static final String PLAIN_TEXT_22_0 = "\"></td><td><select data-field=\"level\" name=\"level[";
    private static final String PLAIN_TEXT_23_0 = "]\">";
    private static final String PLAIN_TEXT_24_0 = "</select></td><td><input type=\"text\" data-field=\"note\" name=\"note[";
    private static final String PLAIN_TEXT_25_0 = "\"></td><td><button type=\"button\" class=\"remove-user\">Remove</button></td></tr>";
    /**
     * creds.js adds and removes user rows and builds the data this form sends; app.js posts it.
     */
    private static final String PLAIN_TEXT_26_0 = "\n            </tbody>\n        </table>\n        <button type=\"button\" class=\"add-user\">Add user</button>\n        <button type=\"submit\">Save</button>\n    </form>\n</div>\n";
    /**
     * The options for a level select. PLAIN_TEXT_28_0 goes after at most one of the two option
     * tags to mark it selected.
     */
    private static final String PLAIN_TEXT_27_0 = "<option value=\"READ\"";
    private static final String PLAIN_TEXT_28_0 = " selected";
    private static final String PLAIN_TEXT_29_0 = ">Read</option><option value=\"READWRITE\"";
    private static final String PLAIN_TEXT_30_0 = ">Read and write</option>";
  }

  public static class Template extends DefaultRockerTemplate {

    private static final byte[] textPart0;
    private static final byte[] textPart1;
    private static final byte[] textPart2;
    private static final byte[] textPart3;
    private static final byte[] textPart4;
    private static final byte[] textPart5;
    private static final byte[] textPart6;
    private static final byte[] textPart7;
    private static final byte[] textPart8;
    private static final byte[] textPart9;
    private static final byte[] textPart10;
    private static final byte[] textPart11;
    private static final byte[] textPart12;
    private static final byte[] textPart13;
    private static final byte[] textPart14;
    private static final byte[] textPart15;
    private static final byte[] textPart16;
    private static final byte[] textPart17;
    private static final byte[] textPart18;
    private static final byte[] textPart19;
    private static final byte[] textPart20;
    private static final byte[] textPart21;
    private static final byte[] textPart22;
    private static final byte[] textPart23;
    private static final byte[] textPart24;
    private static final byte[] textPart25;
    private static final byte[] textPart26;
    private static final byte[] textPart27;
    private static final byte[] textPart28;
    private static final byte[] textPart29;
    private static final byte[] textPart30;

    static {
      // The class and constant names are plain strings here, so renaming PlainText or any of its
      // constants breaks this lookup; each fragment is encoded as UTF-8 once for the class instead
      // of on every render.
      PlainTextUnloadedClassLoader loader = PlainTextUnloadedClassLoader.tryLoad(NodeHomePage.class.getClassLoader(), NodeHomePage.class.getName() + "$PlainText", "UTF-8");
      textPart0 = loader.tryGet("PLAIN_TEXT_0_0");
      textPart1 = loader.tryGet("PLAIN_TEXT_1_0");
      textPart2 = loader.tryGet("PLAIN_TEXT_2_0");
      textPart3 = loader.tryGet("PLAIN_TEXT_3_0");
      textPart4 = loader.tryGet("PLAIN_TEXT_4_0");
      textPart5 = loader.tryGet("PLAIN_TEXT_5_0");
      textPart6 = loader.tryGet("PLAIN_TEXT_6_0");
      textPart7 = loader.tryGet("PLAIN_TEXT_7_0");
      textPart8 = loader.tryGet("PLAIN_TEXT_8_0");
      textPart9 = loader.tryGet("PLAIN_TEXT_9_0");
      textPart10 = loader.tryGet("PLAIN_TEXT_10_0");
      textPart11 = loader.tryGet("PLAIN_TEXT_11_0");
      textPart12 = loader.tryGet("PLAIN_TEXT_12_0");
      textPart13 = loader.tryGet("PLAIN_TEXT_13_0");
      textPart14 = loader.tryGet("PLAIN_TEXT_14_0");
      textPart15 = loader.tryGet("PLAIN_TEXT_15_0");
      textPart16 = loader.tryGet("PLAIN_TEXT_16_0");
      textPart17 = loader.tryGet("PLAIN_TEXT_17_0");
      textPart18 = loader.tryGet("PLAIN_TEXT_18_0");
      textPart19 = loader.tryGet("PLAIN_TEXT_19_0");
      textPart20 = loader.tryGet("PLAIN_TEXT_20_0");
      textPart21 = loader.tryGet("PLAIN_TEXT_21_0");
      textPart22 = loader.tryGet("PLAIN_TEXT_22_0");
      textPart23 = loader.tryGet("PLAIN_TEXT_23_0");
      textPart24 = loader.tryGet("PLAIN_TEXT_24_0");
      textPart25 = loader.tryGet("PLAIN_TEXT_25_0");
      textPart26 = loader.tryGet("PLAIN_TEXT_26_0");
      textPart27 = loader.tryGet("PLAIN_TEXT_27_0");
      textPart28 = loader.tryGet("PLAIN_TEXT_28_0");
      textPart29 = loader.tryGet("PLAIN_TEXT_29_0");
      textPart30 = loader.tryGet("PLAIN_TEXT_30_0");
    }

    /**
     * Copied from the model when the template is built; renderBody and its helpers read only these
     * fields, never the model.
     */
    protected final NodeRegistrationSettings registration;
    protected final CacheStateSnapshot state;
    protected final UiStatus status;
    protected final LocalDate now;
    protected final String appId;

    public Template(NodeHomePage model) {
      super(model);
      // This has to stay UTF-8, matching the encoding of the fragment bytes, because writeValue
      // writes those bytes unchanged.
      __internal.setCharset("UTF-8");
      __internal.setContentType(CONTENT_TYPE);
      __internal.setTemplateName(TEMPLATE_NAME);
      __internal.setTemplatePackageName(PACKAGE_NAME);
      this.registration = model.getRegistration();
      this.state = model.getState();
      this.status = model.getStatus();
      this.now = model.getNow();
      this.appId = model.getAppId();
    }

    @Override
    protected void __doRender() throws IOException, RenderingException {
      // The page body is content of the layout, written to the same output as the layout.
      __internal.renderValue(BuildCacheNodePageLayout.create(now, appId).setBody(new RockerContent() {
        @Override
        public void render() throws IOException, RenderingException {
          // Called while the layout is rendering, so the body is written at the position where the
          // layout places it.
          renderBody();
        }
      }), false);
    }

    private void renderBody() throws IOException, RenderingException {
      __internal.writeValue(textPart0);
      // status must not be null here; a null status fails at this point, before any of the body
      // after the first fragment is written.
      if (status.error) {
        __internal.writeValue(textPart1);
      }
      __internal.writeValue(textPart2);
      // The status message is HTML built by UiStatusService, which escapes what it inserts.
      __internal.renderValue(raw(status.message), false);
      __internal.writeValue(textPart3);
      // Written as escaped text through renderValue, so describe() returns plain text rather than
      // markup.
      __internal.renderValue(state.describe(), false);
      __internal.writeValue(textPart4);
      // The page has five forms and each one gets its own CSRF field right after its opening tag:
      // purge, target size, maximum artifact size, registration and credentials. A new form needs
      // its own call at the same point.
      renderCsrfField();
      __internal.writeValue(textPart5);
      renderCsrfField();
      __internal.writeValue(textPart6);
      // Both size inputs are prefilled from state.settings, so every save posts the current value
      // unless the user edits it.
      __internal.renderValue(state.settings.targetCacheSize, false);
      __internal.writeValue(textPart7);
      renderCsrfField();
      __internal.writeValue(textPart8);
      __internal.renderValue(state.settings.maxArtifactSize, false);
      __internal.writeValue(textPart9);
      renderCsrfField();
      __internal.writeValue(textPart10);
      // toASCIIString writes the URI with any non-ASCII characters percent-encoded, so the url
      // input always gets an ASCII value. Each of the three registration fields falls back to an
      // empty string when the node is not registered.
      __internal.renderValue(registration == null ? "" : registration.controllerAddress.toASCIIString(), false);
      __internal.writeValue(textPart11);
      __internal.renderValue(registration == null ? "" : registration.address.toASCIIString(), false);
      __internal.writeValue(textPart12);
      __internal.renderValue(registration == null ? "" : registration.key, false);
      __internal.writeValue(textPart13);
      // In either case the secret input has no value attribute, so the stored secret never appears
      // in the page; once the node is registered, only the placeholder is shown.
      if (registration == null) {
        __internal.writeValue(textPart14);
      } else {
        __internal.writeValue(textPart15);
      }
      __internal.writeValue(textPart16);
      renderCsrfField();
      __internal.writeValue(textPart17);
      // A null anonymous level marks neither option as selected, so the browser shows the first
      // option, "None", whose value is empty.
      renderLevelOptions(state.settings.credentials.anonymousLevel);
      __internal.writeValue(textPart18);
      List<CacheUser> users = state.settings.credentials.users;
      // Rows are numbered from 0 in list order, so with two users the rows get indices 0 and 1,
      // and the blank row after them gets index 2 with fields named username[2] and so on.
      for (int i = 0; i < users.size(); i++) {
        CacheUser user = users.get(i);
        renderUserRow(i, user.username, user.password, user.level, user.note);
      }
      // An empty row for adding a user.
      renderUserRow(users.size(), "", "", AccessLevel.READ, "");
      // Closes the user table and the credentials form, and with it the page body.
      __internal.writeValue(textPart26);
    }

    private void renderCsrfField() throws IOException, RenderingException {
      // currentHtmlInput returns an input element as markup; raw stops renderValue from escaping
      // it into visible text.
      __internal.renderValue(raw(CsrfToken.currentHtmlInput()), false);
    }

    /**
     * Writes one table row, with index placed inside the brackets of all four field names. The
     * level select is filled by renderLevelOptions, and a null note is written as an empty value.
     */
    private void renderUserRow(int index, String username, String password, AccessLevel level, String note) throws IOException, RenderingException {
      __internal.writeValue(textPart19);
      __internal.renderValue(index, false);
      __internal.writeValue(textPart20);
      __internal.renderValue(username, false);
      __internal.writeValue(textPart21);
      __internal.renderValue(index, false);
      __internal.writeValue(textPart20);
      __internal.renderValue(password, false);
      __internal.writeValue(textPart22);
      __internal.renderValue(index, false);
      __internal.writeValue(textPart23);
      renderLevelOptions(level);
      __internal.writeValue(textPart24);
      __internal.renderValue(index, false);
      __internal.writeValue(textPart20);
      __internal.renderValue(note == null ? "" : note, false);
      __internal.writeValue(textPart25);
    }

    /**
     * With READWRITE, for example, this writes <option value="READ">Read</option><option
     * value="READWRITE" selected>Read and write</option>; any other value, null included, selects
     * neither option.
     */
    private void renderLevelOptions(AccessLevel selected) throws IOException {
      __internal.writeValue(textPart27);
      if (selected == AccessLevel.READ) {
        __internal.writeValue(textPart28);
      }
      __internal.writeValue(textPart29);
      if (selected == AccessLevel.READWRITE) {
        __internal.writeValue(textPart28);
      }
      __internal.writeValue(textPart30);
    }

  }

}
