/*
 * Refreshes the tracker's IP label after ExternalIpFetcher posts it to the handler.
 */
package com.example.myandroid;

final class TrackerUpdateRunnable
  implements Runnable
{
  final ExternalIpFetcher fetcher;

  TrackerUpdateRunnable(ExternalIpFetcher fetcher)
  {
    this.fetcher = fetcher;
  }
  
  public final void run()
  {
    this.fetcher.tracker.updateIpLabel();
  }
}
