/*
 * Renders the HTML page frame that the node UI shares. A model holding the current date, an
 * application id and a body is turned into a PageTemplate. That template writes fixed HTML
 * fragments in sequence and fills the gaps with asset paths, the body, the id and the year. The
 * fragments are string constants in PlainText, read as UTF-8 bytes in PageTemplate's static block.
 * Callers build the model with create and supply the body through setBody, and the framework calls
 * buildTemplate to obtain the template.
 */
package com.torronix.buildcache.node.ui;

import static com.torronix.ratpack.asset.AssetManifest.asset;

import com.fizzed.rocker.ContentType;
import com.fizzed.rocker.RenderingException;
import com.fizzed.rocker.RockerContent;
import com.fizzed.rocker.runtime.DefaultRockerModel;
import com.fizzed.rocker.runtime.DefaultRockerTemplate;
import com.fizzed.rocker.runtime.PlainTextUnloadedClassLoader;

import java.io.IOException;
import java.time.LocalDate;

public class BuildCacheNodePageLayout extends DefaultRockerModel {

  public static final ContentType CONTENT_TYPE = ContentType.HTML;

  public static final String TEMPLATE_NAME = "BuildCacheNodePageLayout.rocker.html";

  public static final String PACKAGE_NAME = "com.torronix.buildcache.node.ui";

  public static final String TEMPLATE_HASH = "-671223777";

  /**
   * Lists only the two values taken by create; the body is not among them and arrives separately
   * through setBody.
   */
  public static final String[] PARAM_NAMES = {"now", "appId"};

  private LocalDate now;
  private String appId;
  private RockerContent body;

  /**
   * Setters return this so that create and callers can chain them; the model is mutable until it
   * is rendered.
   */
  public BuildCacheNodePageLayout setNow(final LocalDate now) {
    this.now = now;
    return this;
  }

  public LocalDate getNow() {
    return now;
  }

  public BuildCacheNodePageLayout setAppId(final String appId) {
    this.appId = appId;
    return this;
  }

  public String getAppId() {
    return appId;
  }

  public BuildCacheNodePageLayout setBody(final RockerContent body) {
    this.body = body;
    return this;
  }

  public RockerContent getBody() {
    return body;
  }

  /**
   * Leaves body unset, so setBody must be called on the returned model to give the page its main
   * content.
   */
  public static BuildCacheNodePageLayout create(final LocalDate now, final String appId) {
    return new BuildCacheNodePageLayout()
      .setNow(now)
      .setAppId(appId);
  }

  /**
   * Each call builds a fresh PageTemplate that copies the model's current now, appId and body, so
   * setter calls made after this do not reach an already built template.
   */
  @Override
  protected DefaultRockerTemplate buildTemplate() throws RenderingException {
    return new PageTemplate(this);
  }

  /**
   * Fixed pieces of the page in the order they are written. Each piece ends where a dynamic value
   * is inserted; for example, PLAIN_TEXT_0_0 ends inside the stylesheet link's href attribute, and
   * the css asset path then completes it.
   */
  private static class PlainText {
    private static final String PLAIN_TEXT_0_0 = "<html>\n    <head>\n        <title>Build cache node | Acme Hub</title>\n        <link href=\"";
    private static final String PLAIN_TEXT_1_0 = "\" rel=\"stylesheet\" type=\"text/css\">\n        <link rel=\"icon\" type=\"image/png\" href=\"";
    private static final String PLAIN_TEXT_2_0 = "\" sizes=\"32x32\">\n        <link rel=\"icon\" type=\"image/png\" href=\"";
    private static final String PLAIN_TEXT_3_0 = "\" sizes=\"16x16\">\n        <link rel=\"shortcut icon\" href=\"";
    private static final String PLAIN_TEXT_4_0 = "\">\n        <script src=\"";
    private static final String PLAIN_TEXT_5_0 = "\"></script>\n        <script src=\"";
    private static final String PLAIN_TEXT_6_0 = "\"></script>\n        <script type=\"text/javascript\" src=\"";
    /**
     * Besides the header markup, this piece defines the page's msg helper. msg removes any element
     * with id msg and inserts a new div before the given anchor, or before #main when no anchor is
     * given. It then fades that div in with the given class and HTML; successMsg and errorMsg fix
     * the class to success or error.
     */
    private static final String PLAIN_TEXT_7_0 = "\"></script>\n        <script type=\"application/javascript\">\n          function msg(cls, html, anchor) {\n            $(\"#msg\").remove();\n            var msgBox = $(\"<div id='msg'/>\").insertBefore(anchor || \"#main\");\n            msgBox.removeClass().addClass(cls).hide().fadeIn(300).html(html);\n          }\n          function successMsg(html, anchor) {\n            msg(\"success\", html, anchor);\n          }\n          function errorMsg(html, anchor) {\n            msg(\"error\", html, anchor);\n          }\n        </script>\n    </head>\n    <body class=\"page\">\n    <div class=\"header\">\n        <a href=\"/\" class=\"header-link\"><img class=\"header-image\" src=\"";
    private static final String PLAIN_TEXT_8_0 = "\"><span class=\"header-name\">Cache Node</span></a>\n    </div>\n    <div id=\"content\">\n        <div id=\"main\">\n            ";
    /**
     * Closes the #main div that holds the body and opens the footer, where appId is written next.
     */
    private static final String PLAIN_TEXT_9_0 = "\n        </div>\n        <footer>\n            <span>";
    private static final String PLAIN_TEXT_10_0 = "</span>\n            &nbsp;|&nbsp;\n            <span>© Acme Inc. ";
    private static final String PLAIN_TEXT_11_0 = "</span>\n            &nbsp;|&nbsp;\n            <span><a href=\"https://acme.example/help\">Help and Feedback</a></span>\n        </footer>\n    </div>\n    </body>\n</html>";
  }

  /**
   * Performs the actual rendering for one model, using only the values copied at construction.
   */
  public static class PageTemplate extends DefaultRockerTemplate {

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

    static {
      // Looks up the PlainText constants by field name and converts each one to UTF-8 bytes. This
      // happens once, when PageTemplate is initialised, rather than on every render.
      PlainTextUnloadedClassLoader loader = PlainTextUnloadedClassLoader.tryLoad(BuildCacheNodePageLayout.class.getClassLoader(), BuildCacheNodePageLayout.class.getName() + "$PlainText", "UTF-8");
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
    }

    protected final LocalDate now;
    protected final String appId;
    protected final RockerContent body;

    public PageTemplate(BuildCacheNodePageLayout model) {
      super(model);
      // The charset, content type and template names recorded here come from the outer class
      // constants.
      __internal.setCharset("UTF-8");
      __internal.setContentType(CONTENT_TYPE);
      __internal.setTemplateName(TEMPLATE_NAME);
      __internal.setTemplatePackageName(PACKAGE_NAME);
      // Copies the model's values so that rendering reads these final fields and never the model.
      this.now = model.getNow();
      this.appId = model.getAppId();
      this.body = model.getBody();
    }

    @Override
    protected void __doRender() throws IOException, RenderingException {
      __internal.aboutToExecutePosInTemplate(4, 53);
      __internal.writeValue(textPart0);
      __internal.aboutToExecutePosInTemplate(8, 21);
      __internal.renderValue(asset("css/app.css"), false);
      __internal.aboutToExecutePosInTemplate(8, 42);
      __internal.writeValue(textPart1);
      __internal.aboutToExecutePosInTemplate(9, 49);
      __internal.renderValue(asset("icon/favicon-32x32.png"), false);
      __internal.aboutToExecutePosInTemplate(9, 81);
      __internal.writeValue(textPart2);
      __internal.aboutToExecutePosInTemplate(10, 49);
      __internal.renderValue(asset("icon/favicon-16x16.png"), false);
      __internal.aboutToExecutePosInTemplate(10, 81);
      __internal.writeValue(textPart3);
      __internal.aboutToExecutePosInTemplate(11, 41);
      __internal.renderValue(asset("icon/favicon.ico"), false);
      __internal.aboutToExecutePosInTemplate(11, 67);
      __internal.writeValue(textPart4);
      __internal.aboutToExecutePosInTemplate(12, 22);
      __internal.renderValue(asset("js/jquery-3.1.1.min.js"), false);
      __internal.aboutToExecutePosInTemplate(12, 54);
      __internal.writeValue(textPart5);
      __internal.aboutToExecutePosInTemplate(13, 22);
      __internal.renderValue(asset("js/modal.js"), false);
      __internal.aboutToExecutePosInTemplate(13, 43);
      // textPart5 is reused because it closes one script tag and opens the next src attribute. It
      // therefore serves between any two consecutive plain script includes.
      __internal.writeValue(textPart5);
      __internal.aboutToExecutePosInTemplate(14, 22);
      __internal.renderValue(asset("js/creds.js"), false);
      __internal.aboutToExecutePosInTemplate(14, 43);
      // textPart6 differs from textPart5 only in that it opens a script tag with an explicit
      // text/javascript type, used for the validation plugin.
      __internal.writeValue(textPart6);
      __internal.aboutToExecutePosInTemplate(15, 45);
      __internal.renderValue(asset("js/jquery.validate.min.js"), false);
      __internal.aboutToExecutePosInTemplate(15, 80);
      __internal.writeValue(textPart5);
      __internal.aboutToExecutePosInTemplate(16, 22);
      __internal.renderValue(asset("js/app.js"), false);
      __internal.aboutToExecutePosInTemplate(16, 41);
      __internal.writeValue(textPart7);
      __internal.aboutToExecutePosInTemplate(33, 72);
      __internal.renderValue(asset("images/logo.png"), false);
      __internal.aboutToExecutePosInTemplate(33, 97);
      __internal.writeValue(textPart8);
      __internal.aboutToExecutePosInTemplate(37, 13);
      // The body fills the #main div, between the header and the footer.
      __internal.renderValue(body, false);
      __internal.aboutToExecutePosInTemplate(37, 18);
      __internal.writeValue(textPart9);
      __internal.aboutToExecutePosInTemplate(40, 19);
      __internal.renderValue(appId, false);
      __internal.aboutToExecutePosInTemplate(40, 25);
      __internal.writeValue(textPart10);
      __internal.aboutToExecutePosInTemplate(42, 33);
      __internal.renderValue(now.getYear(), false);
      __internal.aboutToExecutePosInTemplate(42, 47);
      __internal.writeValue(textPart11);
    }

  }

}
