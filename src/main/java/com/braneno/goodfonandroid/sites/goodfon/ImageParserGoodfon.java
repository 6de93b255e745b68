/*
 * Downloads a wallpaper's HTML page and scrapes it line by line to fill in the given ItemInfo. It
 * fills the image sizes and original URL when they are missing, then the tag list, then a nested
 * comment list. parse opens the connection and hands a UTF-8 reader to StateContext, which feeds
 * each line to the current ParserAction. Each action looks for its marker and, on a match,
 * switches the shared state to the next action. Comments repeat a cycle of header, votes, text and
 * child/sibling checks, and the comment list is stored in the item when reading ends.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.text.Html;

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
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Page-scraping parser; parse returns the same ItemInfo it was given, filled as far as the page
 * allowed, even when the request or reading fails.
 */
public final class ImageParserGoodfon extends ImageParser {
    public ImageParserGoodfon(ItemInfo ii) {
        super(ii);
    }

    @Override
    public ItemInfo parse() {
        HttpClient httpClient = new DefaultHttpClient();
        // Only the item's sid selects the page; no auth headers are added to this request.
        HttpGet req = new HttpGet("http://www.goodfon.ru/wallpaper.php?id=" + ii.sid);

        BufferedReader reader = null;
        HttpEntity httpEntity = null;
        try {
            HttpResponse response = httpClient.execute(req);
            httpEntity = response.getEntity();

            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            // The body is unwrapped with GZIP only when the Content-Encoding value mentions gzip.
            // Otherwise the raw entity stream is read as UTF-8.
            final InputStream inputStream = contentEncoding == null || !contentEncoding.getValue().contains("gzip") ? httpEntity.getContent() : new GZIPInputStream(httpEntity.getContent());
            reader = new BufferedReader(new InputStreamReader(inputStream, "utf-8"));

            // The context picks its starting state from the item's sizes, then consumes the reader
            // until end of stream.
            final StateContext ctx = new StateContext(ii, reader);
            ctx.doWork();
        } catch (IOException e) {
            // Failures while sending the request or opening the body are only logged; ii is
            // returned with the fields it already had, and its comments are not replaced.
            Utils.log("Cant parse goodfon: " + e.toString() + "\n" + e.getMessage());
        } finally {
            // Runs on every path, so the reader, entity and connection manager are released
            // whether parsing finished or not.
            StreamUtils.silentlyClose(reader, httpEntity);
            httpClient.getConnectionManager().shutdown();
        }
        return ii;
    }


    /**
     * Mutable state shared by all ParserAction steps: the current line and state, the comment
     * being built, its text buffer, and the current reply depth.
     */
    private static final class StateContext {
        final StringBuilder commentText = new StringBuilder();
        final Comments comments = new Comments();
        final List<ItemInfo.TagItem> tags = new ArrayList<>();
        final ItemInfo ii;
        final BufferedReader reader;
        ParserAction state = ParserAction.FIND_TAGS;
        String line;
        Matcher matcher;
        /**
         * Reply depth of the current comment: raised by each reply wrapper div in FIND_CHILD and
         * lowered by each closing div seen in CHECK_CHILD.
         */
        int commentLevel;
        /**
         * Comment being filled across FIND_USERNAME, FIND_VOTES and GET_COMMENT; it is added to
         * comments only when GET_COMMENT sees its closing div.
         */
        Comments.Comment comment;

        private StateContext(ItemInfo ii, BufferedReader reader) {
            this.ii = ii;
            // Without known sizes the page must yield them first; otherwise size scanning is
            // skipped and the tag search starts at once.
            if (ii.sizes == null || ii.sizes.isEmpty()) {
                this.state = ParserAction.FIND_SIZES;
            }
            this.reader = reader;
        }

        // feed every line to the current state
        public void doWork() {
            try {
                // Actions that read extra lines themselves advance this same reader, so the loop
                // resumes after the lines they consumed.
                while ((line = reader.readLine()) != null) {
                    state.run(this);
                }
            } catch (IOException e) {
                Utils.log("could not read io while parse comments: " + e.toString() + " : " + e.getMessage());
            }
            // Stored even after a read error, so ii gets every comment completed before the stream
            // ended or failed.
            ii.comments = comments;
        }
    }

    private interface StateParserRunner {
        void run(StateContext currentContext);
    }

    /**
     * Marks the line where the tag block begins; the tag links may sit on that line or on the next
     * one.
     */
    private static final Pattern patternBeginTags = Pattern.compile("<i class=\"icon i-tag\"></i>"); // tags begin
    /**
     * Group 1 is the link text of a search link, used as the tag name.
     */
    private static final Pattern patternTagLink = Pattern.compile("<a href=\".*?search\\.php\\?q=.*?\">(.*?)</a>");
    private static final Pattern patternBeginComment = Pattern.compile("<div style=\".*?\" class=\"onecomment.*?\">");
    private static final Pattern patternBr = Pattern.compile("<br>");
    private static final Pattern patternCloseDiv = Pattern.compile("</div>");
    /**
     * Wrapper div that holds the replies of the preceding comment.
     */
    private static final Pattern patternSubDiv = Pattern.compile("<div style=\"margin-left:25px;\">");
    /**
     * Span that comes just before the line holding the author and date.
     */
    private static final Pattern patternDateSpan = Pattern.compile("\\s+<span style=\"font-size: 11px;\">");
    /**
     * For a line like <a href="u">name</a>, today the groups give user name and date today; the
     * date group takes the rest of the line.
     */
    private static final Pattern patternUserDate = Pattern.compile("<a href=\".*?\">(.*?)</a>,\\s+?(.*)");
    /**
     * Group 1 is the vote count with any leading plus dropped, so +5 yields 5 and an empty span
     * yields an empty string.
     */
    private static final Pattern patternVotes = Pattern.compile("<span class=\"vote\" style=\".*?\" id=\".*?\">\\+?(.*?)</span>");

    /**
     * States of the line scanner; each run inspects the current line (plus any lines it reads
     * itself) and changes currentContext.state when its marker appears.
     */
    private static enum ParserAction implements StateParserRunner {

        FIND_SIZES() {
            // Captures the width and height limits from a script condition on the page.
            private final Pattern P_SIZES = Pattern.compile(".*?if \\(width>(.*?) \\|\\| height>(.*?)\\) \\{");

            @Override
            public void run(StateContext currentContext) {
                final Matcher matcher = P_SIZES.matcher(currentContext.line);
                if (matcher.find()) {
                    final String width = matcher.group(1);
                    final String height = matcher.group(2);
                    // With groups 1920 and 1080 this gives sizes 1920x1080, and the built URL ends
                    // in -1920x1080.jpg.
                    final String sizes = width + "x" + height;
                    currentContext.ii.sizes = sizes;
                    // Before this step url_original holds only the server name; it is rewritten
                    // into a full image URL, and the big URL and both file names are set to match.
                    final String server = currentContext.ii.url_original;
                    final String sid = currentContext.ii.sid;
                    currentContext.ii.url_original = "http://" + server + ".goodfon.ru/image/" + sid + "-" + sizes + ".jpg";
                    currentContext.ii.url_big = currentContext.ii.url_original;
                    currentContext.ii.filename_original = SitesManager.getFileNameForSize(currentContext.ii, currentContext.ii.sizes);
                    currentContext.ii.filename_wall = currentContext.ii.filename_original;
                    currentContext.state = FIND_TAGS;
                }
            }
        },
        FIND_TAGS() {
            @Override
            public void run(StateContext currentContext) {
                currentContext.matcher = patternBeginTags.matcher(currentContext.line);
                if (currentContext.matcher.find()) {
                    // get tags
                    try {
                        currentContext.matcher = patternTagLink.matcher(currentContext.line);
                        // When the marker line carries no tag links, the following line is matched
                        // instead; that line is consumed from the reader.
                        if (!currentContext.matcher.find()) {
                            currentContext.matcher = patternTagLink.matcher(currentContext.reader.readLine());
                        }
                        while (currentContext.matcher.find()) {
                            // The tag text serves as both fields of TagItem.
                            currentContext.tags.add(new ItemInfo.TagItem(currentContext.matcher.group(1), currentContext.matcher.group(1))); // add tag
                        }
                        // Tags found in this block are copied into ii; if no link matched, the
                        // array is empty.
                        currentContext.ii.tags = new ItemInfo.TagItem[currentContext.tags.size()];
                        currentContext.tags.toArray(currentContext.ii.tags);
                        // Tags are looked for only once; after them only comments are scanned.
                        currentContext.state = FIND_COMMENT_DIV;
                    } catch (IOException e) {
                        Utils.log("error while parsing comments: " + e.toString() + " : " + e.getMessage());
                    }
                }
            }
        },
        FIND_COMMENT_DIV() {
            @Override
            public void run(StateContext currentContext) {
                currentContext.matcher = patternBeginComment.matcher(currentContext.line);
                if (currentContext.matcher.find()) {
                    currentContext.state = FIND_USERNAME;
                }
            }
        },
        FIND_USERNAME() {
            @Override
            public void run(StateContext currentContext) {
                currentContext.matcher = patternDateSpan.matcher(currentContext.line);
                // The author line is the one after the date span, so it is read here directly.
                if (currentContext.matcher.find()) {
                    //  username here
                    try {
                        currentContext.line = currentContext.reader.readLine();
                        currentContext.matcher = patternUserDate.matcher(currentContext.line);
                        currentContext.comment = new Comments.Comment();

                        if (currentContext.matcher.find()) {
                            currentContext.comment.user = currentContext.matcher.group(1);
                            currentContext.comment.date = currentContext.matcher.group(2);
                        } else {
                            currentContext.comment.user = "Anonymous";
                            currentContext.comment.date = currentContext.line.trim();
                        }
                        currentContext.state = FIND_VOTES;
                    } catch (IOException e) {
                        Utils.log("could not read io while parsing comments: " + e.toString() + " : " + e.getMessage());
                    }
                }
            }
        },
        FIND_VOTES() {
            @Override
            public void run(StateContext currentContext) {
                currentContext.matcher = patternVotes.matcher(currentContext.line);
                if (currentContext.matcher.find()) {
                    currentContext.comment.voteString = currentContext.matcher.group(1);
                    // An empty vote string counts as 0; any other text is parsed as an int.
                    currentContext.comment.vote = currentContext.comment.voteString.isEmpty() ? 0 : Integer.parseInt(currentContext.comment.voteString);
                    currentContext.state = FIND_COMMENT_TEXT_BEGIN;
                }
            }
        },
        FIND_COMMENT_TEXT_BEGIN() {
            @Override
            public void run(StateContext currentContext) {
                // The first <br> after the votes marks where the comment body begins.
                currentContext.matcher = patternBr.matcher(currentContext.line);
                if (currentContext.matcher.find()) {
                    currentContext.state = GET_COMMENT;
                }
            }
        },
        GET_COMMENT() {
            @Override
            public void run(StateContext currentContext) {
                currentContext.matcher = patternCloseDiv.matcher(currentContext.line);
                // A closing div ends the body: the buffer is moved into the comment and cleared
                // for the next one.
                if (currentContext.matcher.find()) {
                    currentContext.comment.text = currentContext.commentText.toString();
                    currentContext.commentText.setLength(0);
                    currentContext.comments.add(currentContext.comment);
                    currentContext.state = FIND_CHILD;
                } else {
                    // Each body line is trimmed, converted from HTML to plain text and ended with
                    // a newline.
                    currentContext.commentText.append(Html.fromHtml(currentContext.line.trim()).toString()).append('\n');
                    // The level comes from the depth reached while the body is read.
                    currentContext.comment.level = currentContext.commentLevel;
                }
            }
        },
        FIND_CHILD() {
            @Override
            public void run(StateContext ctx) {
                ctx.matcher = patternSubDiv.matcher(ctx.line);
                // A reply wrapper right after a comment means the comments that follow are one
                // level deeper.
                if (ctx.matcher.find()) {
                    ctx.commentLevel++;
                    ctx.state = CHECK_CHILD;
                } else {
                    // A comment without replies: a sibling comment or a closing div may follow.
                    CHECK_CHILD.run(ctx);
                }
            }
        },
        CHECK_CHILD() {
            @Override
            public void run(StateContext ctx) {
                // Another comment header, at any depth, restarts the header, votes and text cycle.
                ctx.matcher = patternBeginComment.matcher(ctx.line);
                if (ctx.matcher.find()) {
                    ctx.state = FIND_USERNAME;
                } else {
                    ctx.matcher = patternCloseDiv.matcher(ctx.line);
                    // Each closing div outside a comment body counts as leaving one reply level.
                    if (ctx.matcher.find()) {
                        ctx.commentLevel--;
                    }
                }
            }
        };
    }


}
