/*
 * Turns an array of system events into a syndication feed as text using the ROME library. Both
 * public methods share buildFeed, which sets a fixed title and description, links the feed to the
 * given URL and maps each event to an entry with title, date, author, link and a typed
 * description. They differ only in the feed type set before SyndFeedOutput writes the feed.
 */
package com.esri.arcgis.discovery.admin.rest.system;

import com.esri.arcgis.discovery.admin.system.Event;
import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEntry;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.io.SyndFeedOutput;

import java.util.ArrayList;
import java.util.List;

public class EventWriter
{
  public static String convertToRssString(Event[] events, String selfURL)
      throws Exception
  {
    SyndFeed feed = buildFeed(events, selfURL);
    // The type must be set before output, since SyndFeedOutput chooses its generator from it.
    feed.setFeedType(strings[4]);
    return feedToString(feed);
  }

  public static String convertToAtomString(Event[] events, String selfURL)
      throws Exception
  {
    SyndFeed feed = buildFeed(events, selfURL);
    feed.setFeedType(strings[0]);
    return feedToString(feed);
  }

  private static String feedToString(SyndFeed feed) throws Exception
  {
    SyndFeedOutput out = new SyndFeedOutput();
    return out.outputString(feed);
  }

  private static SyndFeed buildFeed(Event[] events, String selfURL) throws Exception
  {
    SyndFeed feed = new SyndFeedImpl();
    feed.setTitle(strings[3]);
    feed.setDescription(strings[1]);
    feed.setLink(selfURL);

    // Untyped list because ROME's setEntries accepts a raw List; entries keep the order of the
    // array.
    List entries = new ArrayList();
    // A null array throws NullPointerException here; an empty one gives a feed with no entries.
    for (Event aEvent : events)
    {
      SyndEntry entry = new SyndEntryImpl();
      entry.setTitle(aEvent.getTitle());
      entry.setPublishedDate(aEvent.getPublishedDate());
      entry.setAuthor(aEvent.getAuthor());
      entry.setLink(aEvent.getLink());
      SyndContent description = new SyndContentImpl();
      // Every entry's description gets the same content type.
      description.setType(strings[2]);
      description.setValue(aEvent.getDescription());
      entry.setDescription(description);
      entries.add(entry);
    }

    feed.setEntries(entries);
    return feed;
  }

  private static final String[] strings;

  static
  {
    final String[] sa = new String[5];
    sa[0] = decode("");
    sa[1] = decode("");
    sa[2] = decode("");
    sa[3] = decode("");
    sa[4] = decode("");
    strings = sa;
  }

  // XORs each character with a repeating five-value key
  private static String decode(String encoded)
  {
    // Index 6 uses key slot 6 % 5 = 1, key 33; the result is interned.
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 88;
          break;
        case 1:
          key = 33;
          break;
        case 2:
          key = 105;
          break;
        case 3:
          key = 96;
          break;
        default:
          key = 108;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
