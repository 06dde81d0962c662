// Stand-in for the host's scheduler: queues a job, runs its task class on a background thread after dispatch returns.
package kd.bos.servicehelper.schedule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Runs each dispatched job's task class inside this JVM, on one daemon thread after a fixed delay,
 * and keeps task records only in static in-memory maps, so they are lost when the process ends;
 * the host's scheduler hands jobs to its own scheduling service instead.
 */
public class ScheduleServiceHelper {
    /** Delay before a queued job starts, so the dispatching caller finishes its own save first. */
    private static final long START_DELAY_MS = Long.getLong("hrbm.schedule.delayMs", 200L);
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stand-in-scheduler");
        t.setDaemon(true);
        return t;
    });
    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();
    private static final Map<String, ScheduledFuture<?>> FUTURES = new ConcurrentHashMap<>();

    private ScheduleServiceHelper() {
    }

    public static String dispatch(JobInfo jobInfo) {
        TaskInfo task = new TaskInfo();
        task.setId(UUID.randomUUID().toString());
        task.setJobId(jobInfo.getId());
        task.setStatus(TaskInfo.SCHEDULED);
        TASKS.put(task.getId(), task);
        FUTURES.put(task.getId(), EXECUTOR.schedule(() -> run(jobInfo, task), START_DELAY_MS, TimeUnit.MILLISECONDS));
        return task.getId();
    }

    private static void run(JobInfo jobInfo, TaskInfo task) {
        synchronized (task) {
            if (TaskInfo.ABORTED.equals(task.getStatus())) {
                return;
            }
            task.setStatus(TaskInfo.RUNNING);
        }
        task.setBeginTime(System.currentTimeMillis());
        try {
            AbstractTask executor = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            executor.execute(RequestContext.get(), jobInfo.getParams());
            task.setStatus(TaskInfo.COMPLETED);
        } catch (Throwable e) {
            e.printStackTrace(System.out);
            task.setErrorMsg(String.valueOf(e));
            task.setStatus(TaskInfo.FAILED);
        } finally {
            task.setEndTime(System.currentTimeMillis());
            FUTURES.remove(task.getId());
        }
    }

    public static List<TaskInfo> queryTask(List<String> taskIds) {
        List<TaskInfo> result = new ArrayList<>();
        for (String id : taskIds) {
            TaskInfo task = TASKS.get(id);
            if (task != null) {
                result.add(task);
            }
        }
        return result;
    }

    public static TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    public static void stopTask(String taskId) {
        TaskInfo task = TASKS.get(taskId);
        if (task == null) {
            throw new IllegalArgumentException("Scheduler task '" + taskId + "' does not exist");
        }
        synchronized (task) {
            if (TaskInfo.SCHEDULED.equals(task.getStatus())) {
                task.setStatus(TaskInfo.ABORTED);
                ScheduledFuture<?> future = FUTURES.remove(taskId);
                if (future != null) {
                    future.cancel(false);
                }
            }
        }
    }
}
