// Stand-in for the GIS server platform: the site's metrics, held in memory by name (without
// case), and the statistics settings.
package com.esri.arcgis.discovery.admin.metric;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.statistics.Filter;
import com.esri.arcgis.discovery.statistics.StatConfig;
import java.util.Map;
import java.util.TreeMap;

public class MetricManager {
  private final Map<String, Metric> metrics = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
  private StatConfig statConfig = new StatConfig();


  public synchronized Metric[] getAllMetrics() throws AdminException {
    return metrics.values().toArray(new Metric[0]);
  }

  public synchronized void addMetric(Metric metric) throws AdminException {
    if (metrics.containsKey(metric.getMetricName())) {
      throw new AdminException("Metric '" + metric.getMetricName() + "' already exists.");
    }
    metrics.put(metric.getMetricName(), metric);
  }

  /** Replaces the metric with the new one, which may have another name. */
  public synchronized void updateMetric(Metric metric, Metric newMetric) throws AdminException {
    if (!metric.getMetricName().equalsIgnoreCase(newMetric.getMetricName())) {
      addMetric(newMetric);
      deleteMetric(metric.getMetricName());
      return;
    }
    deleteMetric(metric.getMetricName());
    addMetric(newMetric);
  }

  public synchronized void deleteMetric(String name) throws AdminException {
    if (metrics.remove(name) == null) {
      throw new AdminException("Metric '" + name + "' does not exist.");
    }
  }

  public MetricReport getMetricReport(Metric metric, Filter filter) throws AdminException {
    return new MetricReport(metric, filter);
  }

  public synchronized StatConfig getStatConfig() throws AdminException {
    return statConfig;
  }

  public synchronized void updateStatConfigLocal(StatConfig config) throws AdminException {
    this.statConfig = config;
  }

  public void updateStatConfig(StatConfig config) throws AdminException {
    updateStatConfigLocal(config);
  }
}
