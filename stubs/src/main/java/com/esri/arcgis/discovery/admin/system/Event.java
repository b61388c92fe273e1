// Stand-in for the GIS server platform: a site event, as listed in the events feed.
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;

import java.util.Date;

public class Event {
  private String title;
  private String description;
  private String author;
  private String link;
  private Date publishedDate;

  public String getTitle() {
    return title;
  }

  public String getDescription() {
    return description;
  }

  public String getAuthor() {
    return author;
  }

  public String getLink() {
    return link;
  }

  public Date getPublishedDate() {
    return publishedDate;
  }

  public static JSONObject toJSON(Event[] events) {
    JSONArray array = new JSONArray();
    for (Event e : events) {
      array.put(new JSONObject().put("title", e.title).put("description", e.description)
          .put("author", e.author).put("link", e.link).put("published", e.publishedDate.getTime()));
    }
    return new JSONObject().put("events", array);
  }
}
