/*
 * Pairs a reminder id with its sender's image uri.
 */
package com.bratanor.custom.objects;

/*
 * Pairs a reminder id with the image uri of its sender.
 */
public class ReminderDescriptor {
	private String reminderId;
	private String sender_image_uri;
	
	public ReminderDescriptor(String reminderId, String sender_image_uri) {
		super();
		this.reminderId = reminderId;
		this.sender_image_uri = sender_image_uri;
	}
	
	public String getReminderId() {
		return reminderId;
	}

	public String getSender_image_uri() {
		return sender_image_uri;
	}

	/**
	 * Both equals and hashCode use only reminderId, so two descriptors with the same id but
	 * different image uris count as one in sets and map keys.
	 */
	@Override
	public boolean equals(Object o) {
		return this.reminderId.equals(((ReminderDescriptor)o).getReminderId());
	}

	@Override
	public int hashCode() {
		return reminderId.hashCode();
	}
	
}
