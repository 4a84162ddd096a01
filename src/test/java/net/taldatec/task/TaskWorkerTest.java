package net.taldatec.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskWorkerTest {

	private static class KindTask extends AbstractTask {
		private final int kind;
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch release = new CountDownLatch(1);

		KindTask(String name, int kind) {
			super(name);
			this.kind = kind;
		}

		public int getKind() {
			return this.kind;
		}

		public void execute() throws Exception {
			this.running.countDown();
			this.release.await(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void taskOfAKindAlreadyQueuedOrRunningIsSkipped() throws Exception {
		Vector<String> started = new Vector<String>();
		TaskWorker worker = new TaskWorker();
		worker.setNotificationTask(new INotificationTask() {
			public void sendUpdate(NotificationTyp t, String msg, TaskInfo ti) {
			}

			public void sendStart(TaskInfo ti) {
				started.add(ti.getTaskNm());
			}

			public void sendFinish(TaskInfo ti) {
			}

			public void sendUpdate() {
			}
		});
		KindTask first = new KindTask("a", 1);
		worker.addTask(first);
		worker.addTask(new KindTask("queued twin", 1));
		worker.addTask(new KindTask("b", 2));
		assertEquals(2, worker.getTaskInfos().size());

		worker.start();
		assertTrue(first.running.await(10, TimeUnit.SECONDS));
		worker.addTask(new KindTask("running twin", 1));
		first.release.countDown();
		worker.shutDown();
		assertEquals(java.util.List.of("a", "b"), started);
	}
}
