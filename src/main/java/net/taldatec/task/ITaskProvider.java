/*
 * Takes tasks and returns a list of task status records.
 */
package net.taldatec.task;

import java.util.Vector;

public interface ITaskProvider {

	void addTask(ITask task) throws Exception;

    Vector<TaskInfo> getTaskStatusList() throws Exception;

}
