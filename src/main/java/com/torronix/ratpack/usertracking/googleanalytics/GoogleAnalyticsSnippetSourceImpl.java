/*
 * Renders the analytics.js snippet for the configured trackers. The constructor builds a fixed
 * head once: the loader script, then create, transport, plugin and pageview commands for the
 * default tracker when its id is non-null and then for each named tracker, then the opening of a
 * second script holding the inline URL-change plugin. Each snippet call copies that head, adds
 * per-page 'page' settings for the same trackers and closes the second script with the tail. Every
 * tracker name and value goes through toJson so it lands in the script as a JSON string literal.
 */
package com.torronix.ratpack.usertracking.googleanalytics;

import static com.torronix.ratpack.encoding.Encoders.toJson;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torronix.ratpack.template.RockerContent2;

import ratpack.api.Nullable;

@Singleton
final class GoogleAnalyticsSnippetSourceImpl implements GoogleAnalyticsSnippetSource {

    /**
     * Tracker name used for the default tracking id in every command addressed to it.
     */
    private static final String DEFAULT_NAME = "default";

    /**
     * Kept so snippet can repeat the constructor's choice of trackers: the same null check on the
     * default id and the same named keys, so 'page' is only set on trackers the head created.
     */
    private final GoogleAnalyticsFeature.GoogleAnalyticsConfig config;
    /**
     * head ends inside an open script element; it is only well formed once followed by tail, which
     * closes it.
     */
    private final String head;
    private final String tail;

    @Inject
    GoogleAnalyticsSnippetSourceImpl(GoogleAnalyticsFeature.GoogleAnalyticsConfig googleAnalyticsConfig) {
        this.config = googleAnalyticsConfig;
        // toJson throws RuntimeException on a Jackson failure, which would surface from this
        // constructor during injection.
        StringBuilder headBuilder = new StringBuilder();

        headBuilder.append("<!-- Google Analytics -->\n");
        headBuilder.append("<script>\n");
        headBuilder.append("(function(i,s,o,g,r,a,m){i['GoogleAnalyticsObject']=r;i[r]=i[r]||function(){\n");
        headBuilder.append("(i[r].q=i[r].q||[]).push(arguments)},i[r].l=1*new Date();a=s.createElement(o),\n");
        headBuilder.append("m=s.getElementsByTagName(o)[0];a.async=1;a.src=g;m.parentNode.insertBefore(a,m)\n");
        // The loader defines ga as a command queue, so every ga(...) call below can run before
        // analytics.js has loaded.
        headBuilder.append("})(window,document,'script','https://www.google-analytics.com/analytics.js','ga');\n");

        // Only the default tracker allows the linker and loads its plugin; e.g. id "abc" yields
        // ga('create', "abc", 'auto', "default", {'allowLinker': true}); followed by the require
        // and autoLink calls.
        if (googleAnalyticsConfig.defaultTrackingId != null) {
            headBuilder.append("ga('create', " + toJson(googleAnalyticsConfig.defaultTrackingId) + ", 'auto', " + toJson(DEFAULT_NAME) + ", {'allowLinker': true});\n");
            headBuilder.append(requirePlugin(DEFAULT_NAME, "linker"));
            // The command name is built as one string and quoted whole by toJson, giving
            // "default.linker:autoLink".
            headBuilder.append("ga(" + toJson(DEFAULT_NAME + ".linker:autoLink") + ", ['company.example'], false, true);\n");
            headBuilder.append(setTransport(DEFAULT_NAME, "beacon"));
            headBuilder.append(requirePlugin(DEFAULT_NAME, "urlChangeTracker"));
            headBuilder.append(sendPageview(DEFAULT_NAME));
        }
        // Named trackers get the same transport, plugin and pageview commands as the default one
        // but no linker, in the map's iteration order; e.g. "shop" mapped to "id2" gives
        // ga('create', "id2", 'auto', "shop"); then ga("shop.set", 'transport', "beacon");.
        googleAnalyticsConfig.trackers.forEach((trackerName, trackerId) -> {
            headBuilder.append("ga('create', " + toJson(trackerId) + ", 'auto', " + toJson(trackerName) + ");\n");
            headBuilder.append(setTransport(trackerName, "beacon"));
            headBuilder.append(requirePlugin(trackerName, "urlChangeTracker"));
            headBuilder.append(sendPageview(trackerName));
        });

        headBuilder.append("</script>\n");
        headBuilder.append("<!-- End Google Analytics -->\n");

        headBuilder.append("<!-- Start Google Analytics AutoTrack Plugin -->\n");
        headBuilder.append("<script>\n");
        // The plugin code goes into its own script after the trackers' require commands; snippet's
        // per-page commands are appended after it, before tail.
        headBuilder.append(inlineUrlChangeTracker());

        head = headBuilder.toString();
        tail = "</script>\n<!-- End Google Analytics AutoTrack Plugin -->";
    }

    @Override
    public RockerContent2 snippet(@Nullable GoogleAnalyticsNamedPage googleAnalyticsNamedPage) {

        // Each call starts a fresh builder from the shared head, so calls share no mutable state.
        StringBuilder snippetBuilder = new StringBuilder(head);
        // A null page adds no commands, giving head plus tail.
        if (googleAnalyticsNamedPage != null) {
            if (config.defaultTrackingId != null) {
                snippetBuilder.append(setPage(DEFAULT_NAME, googleAnalyticsNamedPage.getPageName()));
            }
            // Iterates the same immutable map's keys as the constructor's forEach, in the same
            // order, so page settings follow tracker creation order.
            for (String trackerName : config.trackers.keySet()) {
                snippetBuilder.append(setPage(trackerName, googleAnalyticsNamedPage.getPageName()));
            }
        }
        snippetBuilder.append(tail);

        return RockerContent2.fromString(snippetBuilder.toString());
    }

    /**
     * Prefixes a slash to the page name: tracker "default" and page "checkout" give
     * ga("default.set", 'page', "/checkout");.
     */
    private static String setPage(String trackerName, String pageName) {
        return "ga(" + toJson(trackerName + ".set") + ", 'page', " + toJson("/" + pageName) + ");\n";
    }

    private static String setTransport(String trackerName, String transport) {
        return "ga(" + toJson(trackerName + ".set") + ", 'transport', " + toJson(transport) + ");\n";
    }

    /**
     * Each helper quotes the combined "tracker.method" name with toJson so it forms one command
     * string, e.g. sendPageview("shop") gives ga("shop.send", 'pageview');.
     */
    private static String sendPageview(String trackerName) {
        return "ga(" + toJson(trackerName + ".send") + ", 'pageview');\n";
    }

    /**
     * requirePlugin("default", "linker") gives ga("default.require", "linker");.
     */
    private static String requirePlugin(String trackerName, String pluginName) {
        return "ga(" + toJson(trackerName + ".require") + ", " + toJson(pluginName) + ");\n";
    }

    /**
     * Returns the plugin's script source as a fixed string inserted verbatim into head; it ends
     * with a newline so the tail's closing tag starts on its own line.
     */
    private static String inlineUrlChangeTracker() {
        // Compiled script that provides the "urlChangeTracker" analytics.js plugin
        return "(function(){var f=\"function\"==typeof Object.defineProperties?Object.defineProperty:function(" +
                "a,b,d){if(d.get||d.set)throw new TypeError(\"ES3 does not support getters and setters.\");a!=" +
                "Array.prototype&&a!=Object.prototype&&(a[b]=d.value)},g=\"undefined\"!=typeof window&&window===" +
                "this?this:\"undefined\"!=typeof global&&null!=global?global:this;function h(){h=function(){};" +
                "g.Symbol||(g.Symbol=k)}var m=0;function k(a){return\"jscomp_symbol_\"+(a||\"\")+m++}\nfunction " +
                "n(){h();var a=g.Symbol.iterator;a||(a=g.Symbol.iterator=g.Symbol(\"iterator\"));\"function\"!=" +
                "typeof Array.prototype[a]&&f(Array.prototype,a,{configurable:!0,writable:!0,value:function(){" +
                "return q(this)}});n=function(){}}function q(a){var b=0;return r(function(){return b<a.length?{d" +
                "one:!1,value:a[b++]}:{done:!0}})}function r(a){n();a={next:a};a[g.Symbol.iterator]=function(){" +
                "return this};return a}\nfunction t(a){if(!(a instanceof Array)){n();var b=a[Symbol.iterator];" +
                "a=b?b.call(a):q(a);for(var d=[];!(b=a.next()).done;)d.push(b.value);a=d}return a}var u=[];fun" +
                "ction v(a,b){var d=this;this.context=a;this.h=b;this.f=(this.c=/Task$/.test(b))?a.get(b):a[b];" +
                "this.a=[];this.b=[];this.g=function(a){for(var b=[],c=0;c<arguments.length;++c)b[c-0]=argument" +
                "s[c];return d.b[d.b.length-1].apply(null,[].concat(t(b)))};this.c?a.set(b,this.g):a[b]=this.g}" +
                "\nfunction w(a,b){b=a.a.indexOf(b);-1<b&&(a.a.splice(b,1),0<a.a.length?x(a):(b=u.indexOf(a),-1<" +
                "b&&(u.splice(b,1),a.c?a.context.set(a.h,a.f):a.context[a.h]=a.f)))}function x(a){a.b=[];for(va" +
                "r b,d=0;b=a.a[d];d++){var c=a.b[d-1]||a.f.bind(a.context);a.b.push(b(c))}}function y(a){var b=" +
                "history,d=u.filter(function(c){return c.context==b&&c.h==a})[0];d||(d=new v(b,a),u.push(d));re" +
                "turn d}\nfunction z(a,b,d){var c={transport:\"beacon\"};if(\"function\"==typeof d){var e=b.get(" +
                "\"buildHitTask\");return{buildHitTask:function(b){b.set(c,null,!0);b.set(a,null,!0);d(b,void 0" +
                ",void 0);e(b)}}}return A({},c,a)}var A=Object.assign||function(a,b){for(var d=[],c=1;c<argument" +
                "s.length;++c)d[c-1]=arguments[c];for(var c=0,e=d.length;c<e;c++){var p=Object(d[c]),l;for(l in " +
                "p)Object.prototype.hasOwnProperty.call(p,l)&&(a[l]=p[l])}return a},B={l:1,m:2,o:3,u:4,v:5,w:6," +
                "A:7,B:8,j:9,s:10},C=Object.keys(B).length;\nfunction D(a,b){var d=B.j;a.set(\"\\x26_av\",\"2.4" +
                ".1\");var c=a.get(\"\\x26_au\"),c=parseInt(c||\"0\",16).toString(2);if(c.length<C)for(var e=C-c" +
                ".length;e;)c=\"0\"+c,e--;d=C-d;c=c.substr(0,d)+1+c.substr(d+1);a.set(\"\\x26_au\",parseInt(c||" +
                "\"0\",2).toString(16));history.pushState&&window.addEventListener&&(this.b=A({shouldTrackUrlCh" +
                "ange:this.shouldTrackUrlChange,trackReplaceState:!1,fieldsObj:{},hitFilter:null},b),this.g=a," +
                "this.i=location.pathname+location.search,this.c=this.c.bind(this),this.f=this.f.bind(this),thi" +
                "s.a=\nthis.a.bind(this),a=this.c,b=y(\"pushState\"),b.a.push(a),x(b),a=this.f,b=y(\"replaceState" +
                "\"),b.a.push(a),x(b),window.addEventListener(\"popstate\",this.a))}D.prototype.c=function(a){v" +
                "ar b=this;return function(d){for(var c=[],e=0;e<arguments.length;++e)c[e-0]=arguments[e];a.ap" +
                "ply(null,[].concat(t(c)));E(b,!0)}};D.prototype.f=function(a){var b=this;return function(d){fo" +
                "r(var c=[],e=0;e<arguments.length;++e)c[e-0]=arguments[e];a.apply(null,[].concat(t(c)));E(b,!1" +
                ")}};D.prototype.a=function(){E(this,!0)};\nfunction E(a,b){setTimeout(function(){var d=a.i,c=" +
                "location.pathname+location.search;d!=c&&a.b.shouldTrackUrlChange.call(a,c,d)&&(a.i=c,a.g.set({" +
                "page:c,title:document.title}),(b||a.b.trackReplaceState)&&a.g.send(\"pageview\",z(a.b.fieldsOb" +
                "j,a.g,a.b.hitFilter)))},0)}D.prototype.shouldTrackUrlChange=function(a,b){return!(!a||!b)};D." +
                "prototype.remove=function(){var a=this.c;w(y(\"pushState\"),a);a=this.f;w(y(\"replaceState\"),a)" +
                ";window.removeEventListener(\"popstate\",this.a)};\n(function(a,b){var d=window.GoogleAnalytics" +
                "Object||\"ga\";window[d]=window[d]||function(a){for(var b=[],c=0;c<arguments.length;++c)b[c-0]=" +
                "arguments[c];(window[d].q=window[d].q||[]).push(b)};window.gaDevIds=window.gaDevIds||[];0>windo" +
                "w.gaDevIds.indexOf(\"i5iSjo\")&&window.gaDevIds.push(\"i5iSjo\");window[d](\"provide\",a,b);win" +
                "dow.gaplugins=window.gaplugins||{};window.gaplugins[a.charAt(0).toUpperCase()+a.slice(1)]=b})(" +
                "\"urlChangeTracker\",D);})();\n";

    }

}
