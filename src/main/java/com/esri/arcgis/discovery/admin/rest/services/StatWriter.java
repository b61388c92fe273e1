/*
 * Turns a service's usage statistics into an RSS 2.0 or Atom 1.0 document with the ROME
 * syndication library. Both public methods build the same feed through buildFeed, differing only
 * in the feed type string, and serialise it with SyndFeedOutput. The summary and then each
 * statistic become one entry, whose plain-text description is that statistic's JSON.
 */
package com.esri.arcgis.discovery.admin.rest.services;

import com.esri.arcgis.discovery.admin.services.ServiceStatInfo;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Writes the statistics of a service as an RSS or Atom feed: one entry for the summary, then one
 * per statistic, each holding the statistic's JSON.
 */
public class StatWriter
{
  public static String convertToRssString(String fqServiceName, ServiceStatInfo summary,
      ServiceStatInfo[] stats, String selfURL) throws Exception
  {
    return feedToString(buildFeed(fqServiceName, summary, stats, selfURL, "rss_2.0"));
  }

  public static String convertToAtomString(String fqServiceName, ServiceStatInfo summary,
      ServiceStatInfo[] stats, String selfURL) throws Exception
  {
    return feedToString(buildFeed(fqServiceName, summary, stats, selfURL, "atom_1.0"));
  }

  private static String feedToString(SyndFeed feed) throws Exception
  {
    SyndFeedOutput out = new SyndFeedOutput();
    return out.outputString(feed);
  }

  private static SyndFeed buildFeed(String fqServiceName, ServiceStatInfo summary,
      ServiceStatInfo[] stats, String selfURL, String feedType) throws Exception
  {
    // One timestamp is shared by the feed and every entry, so they all carry the same published
    // date.
    Date now = new Date();
    SyndFeed feed = new SyndFeedImpl();
    feed.setFeedType(feedType);
    feed.setTitle("Statistics of " + fqServiceName);
    feed.setDescription("Usage statistics of the service " + fqServiceName);
    feed.setLink(selfURL);
    feed.setPublishedDate(now);

    // The summary entry always comes first, followed by the statistics in array order.
    List entries = new ArrayList();
    entries.add(buildEntry("Summary of " + fqServiceName, summary, selfURL, now));
    for (int i = 0; i < stats.length; i++)
    {
      // Titles count from 1, so with three statistics the second entry ends "statistic 2 of 3". An
      // empty array leaves only the summary entry, and a null array fails at stats.length.
      entries.add(buildEntry(fqServiceName + " statistic " + (i + 1) + " of " + stats.length,
          stats[i], selfURL, now));
    }
    feed.setEntries(entries);
    return feed;
  }

  private static SyndEntry buildEntry(String title, ServiceStatInfo stat, String link, Date date)
      throws Exception
  {
    SyndEntry entry = new SyndEntryImpl();
    entry.setTitle(title);
    // Every entry links to the same selfURL as the feed itself.
    entry.setLink(link);
    entry.setPublishedDate(date);
    SyndContent description = new SyndContentImpl();
    description.setType("text/plain");
    // The statistic's JSON is stored as a string typed text/plain rather than as feed markup.
    description.setValue(ServiceStatInfo.toJSON(stat).toString());
    entry.setDescription(description);
    return entry;
  }
}
