// Stand-in for the GIS server platform: the record of asynchronous jobs. A job runs at once on
// the caller's thread; its status, messages, errors and result are kept in memory.
package com.esri.arcgis.discovery.admin.system;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

public class AsyncJobsManager {
  private static final Map<String, Job> JOBS = new LinkedHashMap<>();
  private static final ThreadLocal<String> CURRENT = new ThreadLocal<>();

  private static final class Job {
    AsyncJobStatus status = AsyncJobStatus.EXECUTING;
    final Map<String, Object> attributes;
    final List<String> messages = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    Object result;

    Job(Map<String, Object> attributes) {
      this.attributes = attributes;
    }
  }

  /** Runs the work as a job whose "operation" attribute names it; returns the job id. */
  public String runJob(String operation, Callable<?> work) {
    return runJob(Map.of("operation", operation), work);
  }

  /**
   * Records a job with the given attributes, runs the work with this thread adopted by it and
   * returns the job id. A failure is kept as an error; a result is kept when it is a map (the
   * service startup results that the job pages read).
   */
  public String runJob(Map<String, Object> attributes, Callable<?> work) {
    String id = UUID.randomUUID().toString();
    Job job = new Job(new HashMap<>(attributes));
    JOBS.put(id, job);
    adoptThread(id);
    try {
      Object result = work.call();
      job.result = result instanceof Map ? result : null;
    } catch (Exception e) {
      job.errors.add(String.valueOf(e.getMessage()));
    } finally {
      detachThread();
    }
    if (job.status == AsyncJobStatus.EXECUTING) {
      job.status = AsyncJobStatus.COMPLETED;
    }
    return id;
  }

  public static void adoptThread(String jobId) {
    CURRENT.set(jobId);
  }

  public static boolean isJobAsync() {
    return CURRENT.get() != null;
  }

  public static void detachThread() {
    CURRENT.remove();
  }

  public static Object getAsyncJobResult(String jobId) {
    Job job = JOBS.get(jobId);
    return job == null ? null : job.result;
  }

  public String[] getAllAsyncJobs() {
    return JOBS.keySet().toArray(new String[0]);
  }

  public boolean isResultAvailable(String jobId) {
    return getAsyncJobResult(jobId) != null;
  }

  /** The job's status, or null for an unknown job. */
  public AsyncJobStatus getJobStatus(String jobId) {
    Job job = JOBS.get(jobId);
    return job == null ? null : job.status;
  }

  public Map<String, Object> getJobAttributes(String jobId) {
    return JOBS.get(jobId).attributes;
  }

  public String[] getJobMessages(String jobId) {
    return JOBS.get(jobId).messages.toArray(new String[0]);
  }

  /** The job's errors; a single empty text when it had none. */
  public String[] getJobErrors(String jobId) {
    List<String> errors = JOBS.get(jobId).errors;
    return errors.isEmpty() ? new String[] {""} : errors.toArray(new String[0]);
  }

  public void cancelJob(String jobId) {
    JOBS.get(jobId).status = AsyncJobStatus.CANCELLED;
  }
}
