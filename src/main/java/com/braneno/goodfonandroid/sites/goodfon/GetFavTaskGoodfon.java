/*
 * Collects the wallpapers a goodfon user has marked as best by fetching their pages one after
 * another and scraping each page's HTML line by line. Two enum state machines drive this.
 * WorkerState moves a shared WorkerContext through connect, read, next page and end. ParserState
 * moves a per-page ParserContext from the result container to each wallpaper link and then to its
 * size line. Every complete ItemInfo is appended to the single list in WorkerContext, and paging
 * stops at the first page that yields no items or cannot be fetched.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.GetFavTask;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GetFavTaskGoodfon extends GetFavTask
{
    public GetFavTaskGoodfon(OnTaskEndListener listener)
    {
        super(listener);
    }

    //////////////////////////////////////////////////////////////////////
    ///////////////////////////////// Parsing ////////////////////////////
    static final class WorkerContext
    {
        /**
         * Pages are numbered from 1, and NEXT_PAGE increments this before each further request.
         */
        public int page = 1;
        public WorkerState currentState = WorkerState.CONNECT;
        /**
         * reader and urlConnection belong to the current page only; NEXT_PAGE and END close them.
         */
        public BufferedReader reader;
        public HttpURLConnection urlConnection;

        /**
         * Gathers the items of all pages; each ParserContext appends its page's items here.
         */
        public final List<ItemInfo> items = new ArrayList<ItemInfo>();
        public final String username;

        public WorkerContext(String username)
        {
            this.username = username;
        }
    }

    /**
     * Each WorkerState supplies its own step; run sets context.currentState to the state that
     * follows, except END, which only releases the page.
     */
    static interface StateRunner
    {
        void run(WorkerContext context);
    }

    //
    // connecting -> find div -> enum elems
    //
    static enum WorkerState implements StateRunner
    {
        CONNECT
        {
            @Override
            public void run(WorkerContext context)
            {
                boolean connected = false;
                try
                {
                    final String surl = "http://www.goodfon.ru/user/" + context.username +
                            "/best/?p=" + context.page + "&";

                    context.urlConnection = (HttpURLConnection) new URL(surl).openConnection();
                    // Cookies are attached before connect(), because request properties can no
                    // longer be set once the connection is open.
                    SitesManager.setCookies(SitesManager.Site.goodfon, context.urlConnection);
                    context.urlConnection.connect();

                    String enc = context.urlConnection.getContentEncoding();
                    // The body is wrapped in a GZIPInputStream only when the server reports gzip
                    // encoding; both readers decode with the platform default charset.
                    if (null != enc && !enc.isEmpty() && enc.contains("gzip"))
                    {
                        context.reader = new BufferedReader(
                                new InputStreamReader(
                                        new GZIPInputStream(context.urlConnection.getInputStream())
                                )
                        );
                    }
                    else
                    {
                        context.reader = new BufferedReader(new InputStreamReader(context.urlConnection.getInputStream()));
                    }
                    connected = true;
                }
                catch (MalformedURLException e)
                {
                    Utils.logEx();

                }
                catch (IOException e)
                {
                    Utils.logEx();
                }

                // Any failure to open or connect ends the whole download, and items from earlier
                // pages are kept.
                if (connected)
                {
                    context.currentState = WorkerState.READ_UNSWER;
                }
                else
                {
                    context.currentState = END;
                }
            }
        },
        READ_UNSWER
        {
            @Override
            public void run(WorkerContext context)
            {
                boolean wasItems = false;
                try
                {
                    // A fresh ParserContext per page, so no parser state carries over between
                    // pages; parse itself adds the page's items to context.items.
                    wasItems = new ParserContext(context.reader, context.items).parse();
                }
                catch (IOException e)
                {
                }

                // A read error leaves wasItems false and ends paging, but parse has already kept
                // the items it read before the error.
                if (wasItems)
                {
                    context.currentState = NEXT_PAGE;
                }
                else
                {
                    context.currentState = END;
                }
            }
        },
        NEXT_PAGE
        {
            @Override
            public void run(WorkerContext context)
            {
                // Closes the finished page before CONNECT replaces the reader and connection with
                // the next one.
                StreamUtils.silentlyClose(context.reader, context.urlConnection);
                context.page++;

                context.currentState = CONNECT;
            }
        },
        END
        {
            @Override
            public void run(WorkerContext context)
            {
                // Only releases the page and leaves currentState at END.
                StreamUtils.silentlyClose(context.reader, context.urlConnection);
            }
        },
    }


    static interface ParserStateRunner
    {
        void run(ParserContext context);
    }

    /**
     * Holds the parse state of one page: the line just read, the item being built and the current
     * ParserState. Items collect in its own list first, so parse can tell whether this page
     * produced any.
     */
    static final class ParserContext
    {
        public final List<ItemInfo> items         = new ArrayList<ItemInfo>();
        /**
         * The last line read, or null at end of stream.
         */
        public       String         readed;
        /**
         * The item whose link has matched but whose size line is still pending.
         */
        public       ItemInfo       item;
        public       ParserState    currentState = ParserState.FIND_ELEM_DIV;

        private final BufferedReader reader;
        private final List<ItemInfo> allItems;

        ParserContext(
                final BufferedReader reader,
                final List<ItemInfo> allItems)
        {
            this.reader = reader;
            this.allItems = allItems;
        }

        /**
         * Reads one line per step and hands it to the current state, until END is reached.
         */
        public boolean parse()
                throws IOException
        {
            try
            {
                while (currentState != ParserState.END)
                {
                    readed = reader.readLine();
                    // At end of stream the state is switched to END before it runs, so no matching
                    // state ever gets a null line; END does nothing and the loop exits.
                    if (null == readed)
                    {
                        currentState = ParserState.END;
                    }
                    currentState.run(this);
                }
            }
            finally
            {
                // items read before a read error are kept
                allItems.addAll(this.items);
            }

            // True when this page added at least one item, which is how the worker decides to ask
            // for another page.
            return !this.items.isEmpty();
        }
    }

    static enum ParserState implements ParserStateRunner
    {
        // div id="result"
        FIND_ELEM_DIV
        {
            // Only the div with id='result' in single quotes matches; every line before it is
            // skipped.
            final Pattern PATTERN_ELEM_DIV = Pattern.compile(".*<div\\s*?id\\s*?=\\s*?'result'\\s*?>\\s*?");

            @Override
            public void run(ParserContext context)
            {
                Matcher matcher = PATTERN_ELEM_DIV.matcher(context.readed);
                if (matcher.find())
                {
                    context.currentState = ParserState.FIND_A_HREF;
                }
            }
        },
        FIND_A_HREF
        {
            // The link, title and preview image must all be on one line; group 1 is the href,
            // group 2 the title and group 3 the img src.
            final Pattern PATTERN_A_HREF = Pattern.compile(
                    "\\s*?<a.*?href\\s*?=\\s*?\"(.*?)\".*?title\\s*?=\\s*?\"(.*?)\".*?>.*?<img.*?src\\s*?=\\s*?\"(.*?)\".*?></a>.*?");

            final Pattern SMALL_URL_ID = Pattern.compile("http://(.*?)\\.goodfon\\.ru/wallpaper/previews/(\\d+)-n\\.(\\w+)");

            @Override
            public void run(ParserContext context)
            {
                Matcher matcher = PATTERN_A_HREF.matcher(context.readed);
                if (matcher.find())
                {
                    // A new item for each link; it is added to the list only once FIND_SIZES finds
                    // its size.
                    context.item = new ItemInfo();

                    // page of the wallpaper
                    context.item.url_site = matcher.group(1);
                    // tags from the title
                    context.item.readTags(matcher.group(2));
                    // small preview
                    context.item.url_small = matcher.group(3);

                    matcher = SMALL_URL_ID.matcher(context.item.url_small);
                    if (matcher.find())
                    {
                        // id
                        context.item.sid = matcher.group(2);
                        // url for original -
                        // http://esp6.goodfon.ru/image/5328905-1680x1200.jpg
                        // sizes and extension are appended later
                        context.item.url_original = "http://" +
                                matcher.group(1) + ".goodfon.ru/image/" + context.item.sid + "-";

                        // image type
                        context.item.imageType = ItemInfo.ImageType.getFromString(matcher.group(3));

                        // sid->thumb link
                        // <thumb>http://wallpaper.goodfon.ru/wallpaper/previews-middle/5316078.jpg</thumb>
                        context.item.url_thumb_big = "http://wallpaper.goodfon.ru/wallpaper/previews-middle/" +
                                context.item.sid + context.item.imageType.getExtWithDot();

                        context.item.showAdds = true;
                        context.item.site_id = SitesManager.Site.goodfon.ordinal();
                    }
                    // sizes and final urls
                    context.currentState = ParserState.FIND_SIZES;
                }
            }
        },

        //
        // 1920x1200
        FIND_SIZES
        {
            // Takes the first WIDTHxHEIGHT token on a line, such as 1920x1200.
            final Pattern PATTERN_SIZES = Pattern.compile("\\s*?(\\d+x\\d+)\\s*?");

            @Override
            public void run(ParserContext context)
            {
                Matcher matcher = PATTERN_SIZES.matcher(context.readed);
                if (matcher.find())
                {
                    context.item.sizes = matcher.group(1);
                    // urls for original was setted earlier
                    // http://esp6.goodfon.ru/image/5328905-1680x1200.jpg
                    context.item.url_original +=
                            context.item.sizes +
                                    context.item.imageType.getExtWithDot();

                    context.item.url_big = context.item.url_original;

                    // Good file names
                    context.item.filename_original = SitesManager.getFileNameForSize(context.item, context.item.sizes);
                    context.item.filename_wall     = context.item.filename_original;

                    // Only complete items are added, so a page that ends after a link but before
                    // its size drops that item.
                    context.items.add(context.item);
                    // let there is more then one image
                    context.currentState = FIND_A_HREF;
                }
            }
        },

        // finish
        END
        {
            // Nothing to do; parse stops looping as soon as this state is current.
            @Override
            public void run(ParserContext context)
            {
            }
        };
    }


    /**
     * Загружает список фоток, которые имеются в «Избранном» на странице.
     *
     * @return Список ссылок на фоточки
     */
    @Override
    protected List<ItemInfo> downloadItems()
    {
        // Returns null, not an empty list, when LinksHolder reports no goodfon login.
        List<ItemInfo> result;
        if (LinksHolder.getInstance().isNotLoginedGoodfon())
        {
            result = null;
        }
        else
        {
            // The username saved for goodfon fills the user part of every page URL.
            WorkerContext   context  = new WorkerContext(PreferencesMan.getInstance().getUsername(SitesManager.Site.goodfon));

            // Each pass runs one state; the loop ends as soon as a state sets END, before END
            // itself has run.
            while (context.currentState != WorkerState.END)
            {
                context.currentState.run(context);
            }
            // closes the last page's reader and connection
            context.currentState.run(context);

            // May be empty if the first page failed or had no items.
            result = context.items;
        }
        return result;
    }
}
