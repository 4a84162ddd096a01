/*
 * Callbacks that report a task's start and finish, and typed update messages.
 */
package net.taldatec.task;

public interface INotificationTask {

	void sendUpdate(
            NotificationTyp notificationType, String msg, TaskInfo taskInfo);

	void sendStart(TaskInfo taskInfo);

	void sendFinish(TaskInfo taskInfo);
	
	void sendUpdate();



}
