/*
 * Mutable status record for a task. Its id and name are fixed when it is built, while an active
 * flag, a blocking flag and a progress text can be changed later.
 */
package net.taldatec.task;

public class TaskInfo  {

    private String taskId;
    private String taskNm;
    private boolean active;
    private boolean feBlocking;
    private String processText;

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Both flags start false and processText stays null until set.
     */
    public TaskInfo(String taskId, String taskNm) {
        this.taskId = taskId;
        this.taskNm = taskNm;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getTaskNm() {
        return taskNm;
    }

    public boolean isActive() {
        return active;
    }

    public String getProcessText() {
        return processText;
    }

    public void setProcessText(String processText) {
        this.processText = processText;
    }

    public boolean isFeBlocking() {
        return feBlocking;
    }

    public void setFeBlocking(boolean feBlocking) {
        this.feBlocking = feBlocking;
    }

}
