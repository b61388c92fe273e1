// Stand-in for the GIS server platform: a query of the logged messages by time range, least
// level, filter and page size.
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.impl.LogMessage;

public class LogQueryRequest {
  private final Long startTime;
  private final Long endTime;
  private final Level level;
  private final LogQueryFilter filter;
  private final Integer pageLimit;
  private final boolean sinceServerStart;

  /** Any argument but sinceServerStart may be null, which leaves it out of the query. */
  public LogQueryRequest(Long startTime, Long endTime, Level level, LogQueryFilter filter,
      Integer pageLimit, boolean sinceServerStart) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.level = level;
    this.filter = filter;
    this.pageLimit = pageLimit;
    this.sinceServerStart = sinceServerStart;
  }

  /** Whether the message falls between the two times (in either order), level and filter. */
  public boolean accepts(LogMessage m) {
    long lo = startTime == null ? Long.MIN_VALUE : startTime;
    long hi = endTime == null ? Long.MAX_VALUE : endTime;
    long t = m.getTime();
    boolean inRange = t >= Math.min(lo, hi) && t <= Math.max(lo, hi);
    return inRange && (level == null || m.getLevel().isLoggedAt(level))
        && (filter == null || filter.accepts(m));
  }

  /** Most messages in one answer; Integer.MAX_VALUE when not set. */
  public int getPageLimit() {
    return pageLimit == null ? Integer.MAX_VALUE : pageLimit;
  }

  public boolean isSinceServerStart() {
    return sinceServerStart;
  }
}
