/*
 * Base for tasks that supplies an identifier, a stop flag the task itself must poll, and
 * notification forwarding, leaving getKind and execute to subclasses.
 */
package net.taldatec.task;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class AbstractTask implements ITask {


    private String taskIdentifier;
    private String taskNm;
    private boolean isStopped;
    public INotificationTask notificationTask;
    SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");

    public AbstractTask(String taskNm) {
    	// The class name is followed directly by the creation time down to milliseconds, so two
    	// instances of one class created in the same millisecond share an identifier.
    	this.taskIdentifier = getClass().getName() + timestampFormat.format(new Date().getTime());
        this.taskNm = taskNm;
    }

    public String getTaskIdentifier() {
    	return taskIdentifier;
    }

    /**
     * Builds a new TaskInfo on each call.
     */
    public TaskInfo getTaskInfo() {
        return new TaskInfo(getTaskIdentifier(), getTaskNm());
    }

    public String getTaskNm() {
        return taskNm;
    }

    @Override
    public void setStop(boolean b) {
        this.isStopped = b;
    }


    public INotificationTask getNotificationTask() {
        return notificationTask;
    }
    
    /**
     * Does nothing without a notification task, and any exception it throws is printed instead of
     * reaching the task.
     */
    public void sendUpdate(NotificationTyp notificationType, String msg)   {
        if (notificationTask != null) {

            try {
            	notificationTask.sendUpdate(notificationType,  msg,getTaskInfo());

            } catch (Exception e) {
            	e.printStackTrace();
            }

        }
    }
    
    /**
     * Sends an update with a null type and message.
     */
    public void sendUpdate()   {
        if (notificationTask != null) {

            try {
            	sendUpdate(null,null);

            } catch (Exception e) {
            	e.printStackTrace();
            }

        }
    }


    public void setNotificationTask(INotificationTask notificationTask) {
    	this.notificationTask=notificationTask;

    }
	
	public boolean isStop() {
		return isStopped;
	}


}
