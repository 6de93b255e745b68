/*
 * Fetches an item's comment tree from the JSON API and turns it into a flat list of comments with
 * nesting levels, falling back to the HTML scraper when needed. parse runs the current StateAction
 * on a shared StateContext until END_PROCESS, and each action sets the next state. The route is
 * CHECK_AUTH, then TRY_CONNECT with RE_AUTH on a non-200 answer, then READ_CONTENT. One
 * re-authentication and three connection attempts bound the loop, after which PARSE_HTML hands the
 * item to ImageParserGoodfon.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.AuthManager;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads comments from the JSON API. After repeated auth or connection failures, or for an item
 * whose sizes are unknown, it falls back to scraping the HTML page.
 */
public final class ImageParserGoodfonApi extends ImageParser {

    public ImageParserGoodfonApi(ItemInfo ii) {
        super(ii);
    }

    @Override
    public ItemInfo parse() {
        final StateContext ctx = new StateContext(ii);
        do {
            // Each state either changes ctx.state or raises a counter that ends its retries. For
            // example, if TRY_CONNECT fails every time it runs four times, and the fourth run
            // raises reconnectAttempts to 4 and switches to PARSE_HTML.
            ctx.state.run(ctx);
        } while (StateAction.END_PROCESS != ctx.state);
        return ii;
    }

    private static interface StateRunner {
        void run(StateContext currentContext);
    }

    /**
     * State shared by all StateAction steps; the counters bound retries, and json carries the
     * fetched tree from TRY_CONNECT to READ_CONTENT.
     */
    private static final class StateContext {
        public int authCount;
        final Comments comments = new Comments();
        final ItemInfo ii;
        int reconnectAttempts;
        /**
         * Starts at -1 because parseComments raises it on entry, so top-level comments get level 0
         * and their direct replies level 1.
         */
        int nestedLevel = -1;
        JSONArray json;
        StateAction state = StateAction.CHECK_AUTH;

        StateContext(ItemInfo ii) {
            this.ii = ii;
            // An item from a colour page has no sizes yet: only its HTML page holds them and
            // completes url_original.
            if (ii.sizes == null || ii.sizes.isEmpty()) {
                this.state = StateAction.PARSE_HTML;
            }
        }
    }

    private static enum StateAction implements StateRunner {
        CHECK_AUTH() {
            @Override
            public void run(StateContext ctx) {
                // need auth if not authorized
                if (AuthManager.getInstance(SitesManager.Site.goodfon).isNotAuthorized()) {
                    Utils.log("could not authorize goodfon api");
                    ctx.state = RE_AUTH;
                } else {
                    ctx.state = StateAction.TRY_CONNECT;
                }
            }
        },
        RE_AUTH() {
            @Override
            public void run(StateContext ctx) {
                // auth once, then fall back to parsing html
                if (++ctx.authCount > 1) {
                    ctx.state = StateAction.PARSE_HTML;
                } else {
                    AuthManager.getInstance(SitesManager.Site.goodfon).invalidateAuth();
                    if (AuthManager.getInstance(SitesManager.Site.goodfon).doAuth()) {
                        ctx.state = StateAction.TRY_CONNECT;
                    } else {
                        Utils.log("could not authorize api");
                    }
                }
            }
        },
        TRY_CONNECT() {
            @Override
            public void run(StateContext ctx) {
                // reconnect count ++ | parse html
                if (++ctx.reconnectAttempts > 3) {
                    ctx.state = StateAction.PARSE_HTML;
                } else {
                    HttpEntity httpEntity = null;
                    BufferedReader reader = null;
                    final HttpClient httpClient = new DefaultHttpClient();
                    try {
                        final HttpGet req = new HttpGet("https://api.goodfon.ru/Comments/Tree/?&id=" + ctx.ii.sid);
                        // Auth headers from AuthManager are added before the request is sent.
                        AuthManager.getInstance(SitesManager.Site.goodfon).appendHeadersToRequest(req);

                        final HttpResponse response = httpClient.execute(req);
                        httpEntity = response.getEntity();
                        final int statusCode = response.getStatusLine().getStatusCode();
                        // Any status other than 200 routes to RE_AUTH; the finally block still
                        // releases the connection.
                        if (HttpStatus.SC_OK != statusCode) {
                            Utils.log("goodfon api server answer 403");
                            ctx.state = RE_AUTH;
                            return;
                        }

                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        final InputStream inputStream = contentEncoding == null || !contentEncoding.getValue().contains("gzip") ? httpEntity.getContent() : new GZIPInputStream(httpEntity.getContent());
                        reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
                        // The whole response is expected on its first line as one JSON array.
                        ctx.json = new JSONArray(reader.readLine());

                        ctx.state = READ_CONTENT;
                        return;
                    } catch (JSONException e) {
                    } catch (UnsupportedEncodingException e) {
                    } catch (ClientProtocolException e) {
                    } catch (IOException e) {
                    } finally {
                        StreamUtils.silentlyClose(reader, httpEntity);
                        httpClient.getConnectionManager().shutdown();
                    }
                    // Reached only after one of the exceptions was caught; the state stays
                    // TRY_CONNECT, so the request is retried on the next pass.
                    Utils.logEx();
                }
            }
        },
        PARSE_HTML() {
            @Override
            public void run(StateContext ctx) {
                Utils.log("parsing html manually");
                // The HTML parser fills sizes, tags and comments on the same ItemInfo, so nothing
                // needs copying back.
                new ImageParserGoodfon(ctx.ii).parse();
                ctx.state = StateAction.END_PROCESS;
            }
        },
        READ_CONTENT() {
            /*
             * Walks the comment tree recursively:
             * a node with "child" holds an array of nested replies.
             */
            private void parseComments(JSONArray jsonArray, StateContext ctx) throws JSONException {
                // Depth rises on entering each array and falls on leaving it, so nested replies
                // get one level more than their parent.
                ctx.nestedLevel++;
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject node = jsonArray.getJSONObject(i);
                    // A node is recorded before its children, so replies follow their parent in
                    // the list, depth first.
                    if (node.has("child")) {
                        readComment(ctx, node);
                        JSONArray child = node.getJSONArray("child");
                        if (child != null) {
                            parseComments(child, ctx);
                        }
                    } else {
                        readComment(ctx, node);
                    }
                }
                ctx.nestedLevel--;
            }

            private void readComment(StateContext ctx, JSONObject node) throws JSONException {
                final Comments.Comment comment = new Comments.Comment();
                comment.level = ctx.nestedLevel;
                comment.sid = node.getString("id");
                comment.user = node.getString("user");
                // A user given as the text null is shown as Anonymous.
                if ("null".equals(comment.user))
                    comment.user = "Anonymous";
                comment.date = node.getString("create_date");
                comment.text = node.getString("body");
                comment.voteString = node.getString("mark");
                try {
                    // A mark that is not a plain integer keeps its text in voteString and counts
                    // as 0.
                    comment.vote = Integer.parseInt(comment.voteString);
                } catch (NumberFormatException e) {
                    comment.vote = 0;
                }
                ctx.comments.add(comment);
            }

            @Override
            public void run(StateContext ctx) {
                // iterate
                try {
                    parseComments(ctx.json, ctx);
                } catch (JSONException e) {
                    Utils.logEx();
                }
                ctx.ii.comments = ctx.comments;

                ctx.state = END_PROCESS;
            }
        },
        /**
         * Terminal state: run does nothing, and parse stops when it sees this state.
         */
        END_PROCESS() {
            @Override
            public void run(StateContext ctx) {
            }
        }
    }
}
