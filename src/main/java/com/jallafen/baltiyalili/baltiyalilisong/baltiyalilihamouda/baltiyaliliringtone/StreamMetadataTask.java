/*
 * fetch derives the status page URL from the stream URL's scheme, host and port, downloads its
 * body and hands it to parse, which turns the comma-separated figures into a RingtoneData; every
 * failure reaches the caller as an IOException.
 */
package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a SHOUTcast stream's status page, 7.html on the stream's server, whose body is
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public class StreamMetadataTask extends MetadataTask<String> {

    public StreamMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected RingtoneData fetch(String streamUrl) throws IOException {
        URL url = new URL(streamUrl);
        // The stream's path and query are dropped; a URL without a port keeps -1, which makes the
        // new URL use the scheme's default port.
        URL statusUrl = new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) statusUrl.openConnection();
        try {
            // A SHOUTcast server sends the stream itself, not the page, to a non-browser agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            int code = connection.getResponseCode();
            // Any final status other than 200 is a failure rather than a page to parse.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " from " + statusUrl);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            return parse(out.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    static RingtoneData parse(String page) throws IOException {
        // The song title comes last and may itself hold commas.
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // A trailing empty title still counts as a seventh field, so only pages with fewer than
        // six commas are rejected here.
        if (fields.length < 7) {
            throw new IOException("Malformed status page: " + page);
        }
        RingtoneData data = new RingtoneData(fields[6]);
        try {
            data.currentListeners = Integer.parseInt(fields[0].trim());
            data.online = Integer.parseInt(fields[1].trim());
            data.peakListeners = Integer.parseInt(fields[2].trim());
            data.maxListeners = Integer.parseInt(fields[3].trim());
            data.totalListeners = Integer.parseInt(fields[4].trim());
            data.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            throw new IOException("Malformed status page: " + page, e);
        }
        return data;
    }
}
