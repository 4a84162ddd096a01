/*
 * Kinds of notification, each with a lowercase label returned by getLable.
 */
package net.taldatec.task;

public enum NotificationTyp  {

	SUCCESS("success"), ERROR("error"), INFO("info");

	private final String label;

	private NotificationTyp(String label) {
		this.label = label;
	}

	public String getLable() {
		return label;
	}

}
