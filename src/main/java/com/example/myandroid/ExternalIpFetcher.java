/*
 * Looks up the device's public IP address with a plain HTTP GET and stores the response body in
 * the tracker's extraIp field. The request uses a 5 s connect timeout and an 8 s read timeout. A
 * body is accepted only when its length is declared and under 1024 bytes. Whether the lookup
 * succeeds, is rejected or throws, the finally block shuts the client down and posts a
 * TrackerUpdateRunnable to the tracker's handler, which refreshes the IP label.
 */
package com.example.myandroid;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

final class ExternalIpFetcher
  implements Runnable
{
  final CellTracker tracker;

  ExternalIpFetcher(CellTracker tracker)
  {
    this.tracker = tracker;
  }
  
  public final void run()
  {
    HttpClient client = null;
    try
    {
      HttpGet request = new HttpGet("http://www.icanhazip.com");
      BasicHttpParams params = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(params, 5000);
      HttpConnectionParams.setSoTimeout(params, 8000);
      client = new DefaultHttpClient(params);
      HttpResponse response = client.execute(request);
      if (CellTracker.testMode) {
        CellTracker.logWarn("Status Line " + response.getStatusLine().toString());
      }
      HttpEntity entity = response.getEntity();
      if (CellTracker.testMode) {
        CellTracker.logWarn("Entity " + entity);
      }
      if (entity != null)
      {
        // getContentLength returns -1 when the length is not declared, for example with a chunked
        // response, so such a body is rejected below.
        long length = entity.getContentLength();
        if (CellTracker.testMode) {
          CellTracker.logWarn("Entity lenght " + length);
        }
        // Only accept a short response of known length
        if ((length != -1L) && (length < 1024L))
        {
          this.tracker.extraIp = EntityUtils.toString(entity);
          if (CellTracker.debugLogging) {
            CellTracker.logInfo("External IP " + this.tracker.extraIp);
          }
        }
        else
        {
          // The rejected body is still read in full here so that it can be logged.
          CellTracker.logWarn("Response too long or error: " + EntityUtils.toString(entity));
        }
      }
      else
      {
        CellTracker.logWarn("Entity NULL " + response.getStatusLine().toString());
      }
    }
    catch (ClientProtocolException e)
    {
      CellTracker.logWarn("Client Protocol Exception in getting external IP " + e);
      // The finally block still runs after this return, so the label update is posted on failure
      // too.
      return;
    }
    catch (Exception e)
    {
      CellTracker.logWarn("I/O Exception in getting external IP " + e);
      return;
    }
    finally
    {
      if (client != null) {
        // Shutting down the connection manager releases the connections of this one-off client.
        client.getConnectionManager().shutdown();
      }
      this.tracker.handler.post(new TrackerUpdateRunnable(this));
    }
  }
}
