package com.brivitra.patientengagement.todo.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * This represents the data contained in a "Change Action"
 */
public class ChangeActionData {

	@SerializedName("ChangeActionType")
	private int changeActionType;

	@SerializedName("SingleRecipientInfoAvailable")
	private boolean singleRecipientInfoAvailable;

	@SerializedName("ProviderContacted")
	private EscalationProvider providerContacted;

	@SerializedName("TasksAdded")
	private List<Task> tasksAdded;

	public ToDoChangeAction createChangeAction() {
		ToDoChangeAction.ChangeActionType type = ToDoChangeAction.ChangeActionType.fromInt(changeActionType);

		switch (type) {
			case MESSAGE_SENT_CHANGE:
				return new MessageSentChangeAction(type,
						singleRecipientInfoAvailable,
						providerContacted);
			case TASKS_ADDED_CHANGE:
				return new TasksAddedChangeAction(type, tasksAdded);
			// Any type other than message-sent or tasks-added returns null instead of throwing.
			default:
				return null;
		}
	}
}
