/*
 * Fetches a stream server's status page on the AsyncTask worker. doInBackground stores the stream
 * url and a status code in fields, then returns a parsed AudioTrack or null. onPostExecute, which
 * AsyncTask runs after it on the main thread, reads those fields to report a null result before
 * passing on a track. The listener therefore always gets exactly one onTrackInfo call, preceded by
 * onStatus only on failure.
 */
package com.solnorex.onepieceringtone;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page ("/7.html") of a stream's server: current listeners, stream status, peak,
 * max, unique listeners, bitrate and song title, comma separated. A failure is reported through
 * onStatus with the stream url and a code: -1 unreachable, -3 a page that does not parse, or the
 * HTTP code of a response other than 200. The listener then gets AudioTrack.empty().
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, AudioTrack> {

  public interface Listener {
    void onTrackInfo(AudioTrack track);

    void onStatus(String message, int httpCode);
  }

  private final Listener listener;
  private String url;
  private int status;

  public ShoutcastInfoTask(Listener listener) {
    this.listener = listener;
  }

  @Override
  protected AudioTrack doInBackground(String... urls) {
    url = urls[0];
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
      // The server answers with its stream instead unless the client looks like a browser.
      connection.setRequestProperty("User-Agent", "Mozilla/5.0");
      try {
        status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
          // status already holds the HTTP code, so onPostExecute reports that code.
          return null;
        }
        StringBuilder page = new StringBuilder();
        // readLine drops line breaks, so the lines are joined with no separator.
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String line;
        while ((line = reader.readLine()) != null) {
          page.append(line);
        }
        reader.close();
        // Set before parsing so that a null from parse is reported as -3. On success the status is
        // never read.
        status = -3;
        return parse(page.toString());
      } finally {
        // Runs on every path, including the early return for a non-200 reply.
        connection.disconnect();
      }
    } catch (IOException e) {
      // Also covers a read that fails after a 200 reply.
      status = -1;
      return null;
    }
  }

  @Override
  protected void onPostExecute(AudioTrack track) {
    if (track == null) {
      listener.onStatus(url, status);
      track = AudioTrack.empty();
    }
    listener.onTrackInfo(track);
  }

  private static AudioTrack parse(String html) {
    // Tags are stripped and the text is split into at most seven parts, so commas in the title
    // stay in it: "<body>3,1,10,100,2,128,A, B</body>" gives the title "A, B".
    String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
    if (fields.length < 7) {
      return null;
    }
    AudioTrack track = new AudioTrack();
    try {
      track.currentListeners = Integer.parseInt(fields[0].trim());
      track.streamStatus = Integer.parseInt(fields[1].trim());
      track.peakListeners = Integer.parseInt(fields[2].trim());
      track.maxListeners = Integer.parseInt(fields[3].trim());
      track.uniqueListeners = Integer.parseInt(fields[4].trim());
      track.bitrate = Integer.parseInt(fields[5].trim());
    } catch (NumberFormatException e) {
      // Any of the six counts that is not a plain integer rejects the whole page.
      return null;
    }
    track.songTitle = fields[6].trim();
    return track;
  }
}
