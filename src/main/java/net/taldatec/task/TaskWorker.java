/*
 * Runs queued tasks one at a time on its own thread and allows at most one task of each kind to be
 * queued or running. addTask enqueues a task and wakes the thread, and run takes tasks from the
 * head in order. run executes each task outside the queue lock, so adding and listing can continue
 * meanwhile, and the notification task is told of starts, queue changes and finishes. Wherever
 * both locks are held, the queue lock is taken before the holder lock.
 */
package net.taldatec.task;

import java.util.Iterator;
import java.util.Vector;

public class TaskWorker extends Thread {
	private boolean stop;
	private Vector<ITask> taskQueue = new Vector<ITask>();
	private INotificationTask notificationTask;

	public void addTask(ITask task) {
		synchronized (taskQueue) {
			// A task is rejected with a message when the running task or any queued one has the
			// same kind; the check and the add share the queue lock, so two callers cannot both
			// pass.
			if (getCurrentTask() != null && getCurrentTask().getKind() == task.getKind()) {
				System.err.println("Skipped: " + task);
				return;
			}
			Iterator<ITask> i = taskQueue.iterator();
			while (i.hasNext()) {
				ITask t = i.next();
				if (t.getKind() == task.getKind()) {
					System.err.println("Skipped: " + task);
					return;
				}
			}

			if (notificationTask != null) {
				notificationTask.sendStart(task.getTaskInfo());
			}

			task.setNotificationTask(notificationTask);
			taskQueue.add(task);
			taskQueue.notifyAll();

		}

	}

	/**
	 * Holds the running task under its own lock, so stopCurrentTask and shouldTaskStop can read it
	 * without waiting for the queue lock.
	 */
	private class TaskHolder {
        public ITask currentTask = null;
    }

	private TaskHolder taskHolder = new TaskHolder();

	private void setCurrentTask(ITask task) {
		synchronized (taskHolder) {
			taskHolder.currentTask = task;
		}
	}

	private ITask getCurrentTask() {
		synchronized (taskHolder) {
			return taskHolder.currentTask;
		}
	}

	@Override
	public void run() {
		System.err.println("Task Worker up");
		while (!stop) {
			setCurrentTask(null);
			synchronized (taskQueue) {
				if (taskQueue.size() == 0) {
					try {
						// Waits at most 10 seconds, so stop is rechecked periodically; addTask and
						// shutDown wake it earlier.
						taskQueue.wait(10 * 1000);
					} catch (InterruptedException e) {
					}
				}
				if (taskQueue.size() > 0) {
					setCurrentTask(taskQueue.remove(0));
					if (notificationTask != null) {
						notificationTask.sendUpdate();
					}
				}
			}
			// Checked again after waking, so no task starts once shutDown has been called.
			if (stop)
				continue;
			if (getCurrentTask() != null) {
				try {
					long timeStart = System.currentTimeMillis();
					// Exceptions from execute are dropped, so one failing task does not end the
					// worker.
					getCurrentTask().execute();
					long timeEnd = System.currentTimeMillis();
					System.err.println("Excecution Time for " + getCurrentTask().getClass().getName() + ": "
							+ (timeEnd - timeStart));
				} catch (Exception e) {

				}
				synchronized (taskQueue) {
					// Finish is sent only when nothing is left queued, so a run of back-to-back
					// tasks reports a single finish, for the last of them.
					if (taskQueue.size() == 0 && notificationTask != null) {
						notificationTask.sendFinish(getCurrentTask().getTaskInfo());
					}

				}

			}
		}
		System.err.println("Task Worker down");
	}

	/**
	 * Removes matching queued tasks and deletes their identifiers from the caller's vector, which
	 * then holds only the ids that matched no queued task.
	 */
	public void removeTasks(Vector<String> taskIds) {
		Vector<ITask> tasksToStop = new Vector<ITask>();
		synchronized (taskQueue) {
			Iterator<ITask> i = taskQueue.iterator();
			while (i.hasNext()) {
				ITask t = i.next();
				if (taskIds.contains(t.getTaskIdentifier())) {
					tasksToStop.add(t);

				}
			}
			i = tasksToStop.iterator();
			while (i.hasNext()) {
				ITask t = i.next();
				taskQueue.remove(t);
				taskIds.remove(t.getTaskIdentifier());
			}
			// the running task is matched but not interrupted
			ITask t = getCurrentTask();
			if (t != null) {
				Iterator<String> it = taskIds.iterator();
				while (it.hasNext()) {
					String taskId = it.next();
					if (taskId.equals(t.getTaskIdentifier())) {
						return;
					}
				}

			}
		}
	}

	/**
	 * Only sets the task's stop flag; the task ends early only if its execute checks isStop.
	 */
	public void stopCurrentTask() {
		ITask t = getCurrentTask();
		if (t != null) {
			t.setStop(true);
		}
	}

	public boolean shouldTaskStop() {
		ITask t = getCurrentTask();
		if (t != null) {
			return t.isStop();
		}
		return false;
	}

	public void shutDown() {
		stop = true;
		synchronized (taskQueue) {
			taskQueue.notifyAll();
		}
	}

	/**
	 * Lists queued tasks in queue order, followed by the running one marked active.
	 */
	public Vector<TaskInfo> getTaskInfos() {
		Vector<TaskInfo> v = new Vector<TaskInfo>();
		synchronized (taskQueue) {
			Iterator<ITask> i = taskQueue.iterator();
			while (i.hasNext()) {
				ITask t = i.next();
				if (t.getTaskInfo() != null)
					v.add(t.getTaskInfo());
			}

			// currentTask
			ITask t = getCurrentTask();
			if (t != null) {
				TaskInfo ti = t.getTaskInfo();
				if (ti != null) {
					ti.setActive(true);
					v.add(ti);
				}
			}
		}
		return v;

	}

	public INotificationTask getNotificationTask() {
		return notificationTask;
	}

	public void setNotificationTask(INotificationTask notificationTask) {
		this.notificationTask = notificationTask;
	}
}
