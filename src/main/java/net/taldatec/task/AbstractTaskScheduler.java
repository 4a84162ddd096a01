/*
 * A thread that, once started, creates a TaskWorker, passes it the notification task and starts
 * it. It then calls the subclass's createTasks about every ten seconds until shutDown sets the
 * flag and wakes it, and finally shuts the worker down. addTask and getTaskInfos hand off to that
 * worker, so both rely on run having created it.
 */
package net.taldatec.task;

import java.util.Vector;

public abstract class AbstractTaskScheduler extends Thread {

    private INotificationTask notificationTask;
    private boolean stop;
    private Object stopSemaphore = new Object();
    private TaskWorker taskWorker;
    
    
	@Override
    public void run() {
		System.err.println("Task Scheduler up");
	
	taskWorker = new TaskWorker();
	// setNotificationTask must be called before start, because the value reaches the worker only
	// here.
	taskWorker.setNotificationTask( notificationTask );
    taskWorker.start();
						
	while (!stop) {
		synchronized (stopSemaphore) {
			try {
				stopSemaphore.wait(10*1000);
			} catch (InterruptedException e) {}
		}
		// Checked again so that a shutDown which wakes the wait does not set off one more
		// createTasks round.
		if (!stop) {
            createTasks();
        } 
	}
    taskWorker.shutDown();
    System.err.println("Task Scheduler down");
	}

    public abstract void createTasks();

    public void addTask(ITask task) {
        taskWorker.addTask(task);
    }


    public void shutDown() {
        stop=true;
        synchronized (stopSemaphore) {
            stopSemaphore.notifyAll();
        }   
    }

    public Vector<TaskInfo> getTaskInfos() throws Exception {
        if(taskWorker != null) {
            return taskWorker.getTaskInfos();
        } else {
            // Until run has created the worker there is no list to return, so the call fails.
            throw new Exception("no task worker");
        }
        
    }

    public INotificationTask getNotificationTask() {
        return notificationTask;
    }

    public void setNotificationTask(INotificationTask notificationTask) {
        this.notificationTask = notificationTask;
    }


}
