/*
 * Runs as a TrackInfoTask. doInBackground derives the statistics URL from the first uri, reads the
 * body, strips markup and splits it into seven fields for a ShoutcastInfo, which
 * TrackInfoTask.onPostExecute passes to the listener. A non-200 answer, too few fields, a
 * non-numeric count or an IOException all give ShoutcastInfo.empty().
 */
package com.obmeno.Nightingalebirdsounds;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a SHOUTcast stream's statistics page, 7.html on the stream's host, whose body is
 * "current listeners,status,peak,max,unique,bitrate,song title".
 */
public class StreamMetadataTask extends TrackInfoTask<String> {

    public StreamMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // SHOUTcast servers answer the statistics page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                // Returning here still runs the finally block, so the connection is closed either
                // way.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    return ShoutcastInfo.empty();
                InputStream in = connection.getInputStream();
                byte[] buffer = new byte[4096];
                int count;
                // A cancelled task stops reading early. onPostExecute then drops the result
                // because the task is cancelled.
                while ((count = in.read(buffer)) != -1 && !isCancelled())
                    body.write(buffer, 0, count);
            } finally {
                connection.disconnect();
            }
            // "<body>5,1,10,100,7,128,Song, Title</body>" becomes "5,1,10,100,7,128,Song, Title".
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim();
            // The limit of 7 keeps commas inside the song title, so fields[6] is "Song, Title" in
            // the example above.
            String[] fields = text.split(",", 7);
            if (fields.length < 7)
                return ShoutcastInfo.empty();
            ShoutcastInfo info = new ShoutcastInfo(fields[6].trim());
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            return info;
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
            return ShoutcastInfo.empty();
        }
    }
}
