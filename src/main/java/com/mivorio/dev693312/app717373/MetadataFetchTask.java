/*
 * Gets a live stream's listener and title status from the status page on the stream's host and
 * port, in the background. It reads the whole page, then parses the comma-separated body into
 * TrackMetadata. Any failure along the way gives an empty result instead of an error.
 */
package com.mivorio.dev693312.app717373;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches a live stream's status from the Shoutcast page 7.html on the stream's host and port.
 * A page that can't be fetched or read gives TrackMetadata.empty().
 */
public class MetadataFetchTask extends TrackInfoTask<String> {

    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public MetadataFetchTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            // Keeps the stream's protocol, host and port but replaces the path and drops any
            // query. A port of -1, when the stream URL names none, means the protocol's default
            // port.
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            // Connect and read timeouts of 15 seconds each, so a silent server ends the task with
            // an empty result instead of hanging it.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Shoutcast sends the stream itself, not the page, to a client that isn't a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return TrackMetadata.empty();
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            return parse(out.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The page's body is "current listeners,stream status,peak listeners,max listeners,unique
     * listeners,bitrate,song title"; the title may itself hold commas. The max listeners are also
     * the listener limit. Anything else gives TrackMetadata.empty().
     */
    static TrackMetadata parse(String html) {
        Matcher matcher = BODY.matcher(html);
        // DOTALL lets the body span lines. The greedy match runs to the last closing body tag.
        if (!matcher.find())
            return TrackMetadata.empty();
        // The limit of 7 keeps every comma after the sixth inside the title. Example:
        // "12,1,40,100,30,128,Artist, Song" gives the title "Artist, Song", 12 current, online 1,
        // peak 40, max 100 and bitrate 128.
        String[] fields = matcher.group(1).split(",", 7);
        if (fields.length < 7)
            return TrackMetadata.empty();
        try {
            TrackMetadata metadata = new TrackMetadata(fields[6].trim());
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            // Field 4, unique listeners, is never parsed.
            metadata.online = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.listenerLimit = metadata.maxListeners;
            metadata.bitrate = Integer.parseInt(fields[5].trim());
            return metadata;
        } catch (NumberFormatException e) {
            return TrackMetadata.empty();
        }
    }
}
