// Stand-in for the GIS server platform: the item description of a service, kept as the JSON it
// was given, with its thumbnail image.
package com.esri.arcgis.discovery.admin.services.iteminfo;

import com.esri.arcgis.discovery.json.JSONObject;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ServiceItemInfo {
  private final JSONObject json;
  private byte[] thumbnail;

  public ServiceItemInfo(String json) {
    this.json = new JSONObject(json);
  }

  public void setThumbnailData(InputStream in) throws IOException {
    thumbnail = in.readAllBytes();
  }

  public byte[] getThumbnailData() {
    return thumbnail;
  }

  /** Where the thumbnail is served among the service's item files: its "thumbnail" key. */
  public String getThumbnailPath() {
    return json.optString("thumbnail", "thumbnail");
  }

  public JSONObject toJSON() {
    return new JSONObject(json.toString());
  }

  /** A file stored with a service's item description. */
  public static class UploadContent {
    private final String filename;
    private final byte[] data;
    private final InputStream content;

    public UploadContent(String filename, byte[] data) {
      this.filename = filename;
      this.data = data;
      this.content = new ByteArrayInputStream(data);
    }

    public String getFilename() {
      return filename;
    }

    public long length() {
      return data.length;
    }

    public InputStream getContent() {
      return content;
    }

    public void close() throws IOException {
      content.close();
    }
  }
}
