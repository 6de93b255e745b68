/*
 * Keeps the goodfon API session as a single, lazily created instance and builds the request
 * headers that carry it. The constructor fills a header value array from saved preferences and
 * device build data; this array is parallel to headerNames, index for index. The user counts as
 * authorized when a non-empty session id was saved. When not yet authorized, doAuth calls a fixed
 * API URL, derives a new session id from the answer, stores it in preferences and rebuilds the
 * inherited authHeaders map. fillHeaders copies the array into that map.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.os.Build;

import com.braneno.goodfonandroid.sites.AuthManager;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.http.message.BasicHeader;

@SuppressWarnings("StringBufferMayBeStringBuilder")
public final class AuthManagerGoodfon extends AuthManager
{
    /**
     * The holder class is initialized on the first call, so the constructor runs once, and JVM
     * class initialization makes that creation thread-safe.
     */
    public static AuthManagerGoodfon getInstance()
    {
        return InstanceHolder.instance;
    }

    //
    // final STATIC data --------------------------------------------------------------------------
    //
    private final static String[] headerNames = new String[]
            {
                    "Session-Id",
                    "Phone-Id",
                    "Platform",
                    "Platform-Version",
                    "Phone-Name",
                    "Phone-Resolution",
                    "Accept",
                    "Connection",
                    "Content-Type",
                    "Origin",
                    "User-Agent",
            };

    /**
     * Used to cut the API answer at each double quote.
     */
    private static final Pattern QUOTES = Pattern.compile("\"");

    /**
     * Static, and read from preferences only while it is still null.
     */
    private static String uid = null;

    // http://api.goodfon.ru/Base/Get/?id=537896
    private static URL url;
    /**
     * headers[i] is the value for headerNames[i], so both arrays must keep the same length and
     * order; index 0 holds the session id.
     */
    private final String[]     headers;

    private AuthManagerGoodfon()
    {
        // Eleven slots, one for each entry of headerNames.
        headers = new String[]{null, null, null, null, null, null, null, null, null, null, null};

        if (null == uid)
        {
            uid = PreferencesMan.getInstance().getUniqueId();
        }

        String sessId = PreferencesMan.getInstance().getGoodFonSessionId();
        headers[0] = sessId;
        headers[1] = uid;
        headers[2] = "Android";
        headers[3] = String.valueOf(Build.VERSION.SDK_INT);
        headers[4] = Build.BRAND + " " + Build.DEVICE;
        headers[5] = LinksHolder.getInstance().getWallpaperSizes();
        headers[6] = "*/*";
        headers[7] = "keep-alive";
        headers[8] = "application/xml";
        headers[9] = "chrome-extension: //rest-console-id";
        headers[10] = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/28.0.1500.71 Chrome/28.0.1500.71 Safari/537.36";

        // A saved, non-empty session id counts as authorized, so doAuth then returns true without
        // contacting the server.
        isAuthorized = !(null == sessId || sessId.isEmpty());

        fillHeaders();

        try
        {
            // Built inside a try because the URL constructor declares MalformedURLException.
            url = new URL("http://api.goodfon.ru/Base/Get/?id=537896");

        }
        catch (MalformedURLException e)
        {
        }
    }


    @Override
    public final boolean doAuth()
    {
        boolean result;
        // An existing session is reused without any network call.
        if (isAuthorized)
        {
            result = true;
        }
        else
        {
            // The old headers are dropped first and are refilled only after a successful answer.
            authHeaders.clear();

            HttpURLConnection urlConnection = null;
            BufferedReader    inputReader   = null;
            try
            {
                urlConnection = (HttpURLConnection) url.openConnection();
                // The request goes out with "-1" in place of the session id, because no valid one
                // exists yet.
                headers[0] = "-1";
                for (int i = 0; i < headers.length; i++)
                {
                    // Every header in the array is sent, paired by index with its name.
                    urlConnection.addRequestProperty(headerNames[i], headers[i]);
                }

                urlConnection.connect();

                int answer = urlConnection.getResponseCode();

                if (HttpURLConnection.HTTP_OK != answer)
                {
                    Utils.log("Wrong goodfon API: server answer was: " + Integer.toString(answer));
                }
                else
                {
                    inputReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    String line = inputReader.readLine();


                    // Splitting on quotes puts each quoted string at an odd index: for an answer
                    // like {"id":"abc"} the tokens are {, id, :, abc and }, so tokens[3] is the
                    // second quoted value, abc.
                    String[] tokens = QUOTES.split(line);
                    // Fewer than four tokens means that value is absent, so the first line and the
                    // rest of the body are logged instead.
                    if (tokens.length < 4)
                    {
                        Utils.log("failed to get goodfon auth api answer: ");
                        Utils.log(line);
                        while ((line = inputReader.readLine()) != null)
                        {
                            Utils.log(line);
                        }
                        // The finally block still closes the reader and the connection after this
                        // early return.
                        return false;
                    }

                    // session id is derived from the fourth quoted token of the answer
                    headers[0] = Utils.md5("SESSION_SALT_PLACEHOLDER" + tokens[3]);
                    // Rebuilds authHeaders so that later requests carry the new session id.
                    fillHeaders();

                    // Persisted so the next construction finds the id and starts out authorized.
                    PreferencesMan.getInstance().setGoodfonSessionId(headers[0]);

                    isAuthorized = true;
                }
            }
            catch (IOException e)
            {
                 Utils.logEx();
            }
            finally
            {
                // Runs on success, on failure and on the early return alike; either argument may
                // still be null.
                StreamUtils.silentlyClose(inputReader, urlConnection);
            }


            // isAuthorized stays false on every failure path, and the result then comes from the
            // inherited isNotAuthorized check.
            result = !isNotAuthorized();
        }

        return result;
    }

    private void fillHeaders()
    {
        // Entries are keyed by header name, so calling this again replaces the values instead of
        // adding duplicates.
        for (int i = 0; i < headers.length; i++)
        {
            authHeaders.put(
                    headerNames[i],
                    new BasicHeader(headerNames[i], headers[i]));
        }
    }

    private static final class InstanceHolder
    {
        public static final AuthManagerGoodfon instance = new AuthManagerGoodfon();
    }
}
