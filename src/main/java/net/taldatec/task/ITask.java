package net.taldatec.task;

public interface ITask  {

    
    /**
     * 
     * @return the kind of this task; only one task of a kind is queued or running at a time
     */
    int getKind();
    void execute() throws Exception;

    String getTaskIdentifier();
    void setStop(boolean b);

    void setNotificationTask( INotificationTask notificationTask);
    
    boolean isStop();

	TaskInfo getTaskInfo();

}
