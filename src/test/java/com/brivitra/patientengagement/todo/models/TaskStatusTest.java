package com.brivitra.patientengagement.todo.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.testsupport.TestSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Marking a to-do task done and undone: the instance's status, what the patient may act on, the
 * status of a group of instances, and where a marked task goes in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskStatusTest {

    /**
     * DocType 0 and no bucket; the instance is taken from the parsed task and given the task's
     * info with setTaskInfo before it is returned.
     */
    private static TaskInstance instance(String id, int status, boolean actionable) {
        Task task = ToDoJson.task(id, 0, ToDoJson.day(0, 12), status, actionable, null);
        TaskInstance instance = task.getTaskInstances().get(0);
        instance.setTaskInfo(task.getTaskInfo());
        return instance;
    }

    @Test
    public void doneThenUndoneReturnsTheTaskToIncomplete() {
        TaskInstance instance = instance("T1", 0, true);

        instance.setTaskStatus(Task.TaskStatus.COMPLETED);
        assertTrue(instance.isResolved());

        // Undo sends no status: the task is open again.
        instance.setTaskStatus(null);
        // After the null, getTaskStatus reports INCOMPLETE rather than null.
        assertEquals(Task.TaskStatus.INCOMPLETE, instance.getTaskStatus());
        assertFalse(instance.isResolved());
    }

    @Test
    public void skippedTaskIsResolvedAndFinished() {
        // Status code 5 is read as skipped, and a skipped instance counts as both resolved and
        // finished.
        TaskInstance instance = instance("T1", 5, true);

        assertTrue(instance.isSkipped());
        assertTrue(instance.isResolved());
        assertTrue(instance.isFinished());
    }

    @Test
    public void assignedTaskCanBeMarkedOnlyWithTheActionSecurityPoint() {
        // features() with no arguments gives an empty feature set, and no security points are
        // passed, so this actionable instance cannot be confirmed.
        PatientContext without = TestSession.patientContext(TestSession.features());
        TaskInstance instance = instance("T1", 0, true);
        instance.setPatientContext(without);
        assertFalse(instance.canConfirm());

        // The only difference from the first context is the ASSIGNEDTASKSACTON point, which alone
        // turns canConfirm on.
        PatientContext with = TestSession.patientContext(TestSession.features(), "ASSIGNEDTASKSACTON");
        instance.setPatientContext(with);
        assertTrue(instance.canConfirm());
    }

    @Test
    public void finishedTaskCanBeUndoneEvenWhenNotActionable() {
        // Status 1 with actionable false still allows cancel, while the open instance in the next
        // test does not, so being finished is enough.
        TaskInstance done = instance("T1", 1, false);

        assertTrue(done.canShowCancel());
    }

    @Test
    public void openTaskThatIsNotActionableCannotBeCancelled() {
        TaskInstance open = instance("T1", 0, false);

        assertFalse(open.canShowCancel());
    }

    @Test
    public void groupStaysIncompleteWhileAnyInstanceIsOpen() {
        // One completed and one open instance: a single open one keeps the group INCOMPLETE and
        // unfinished.
        TaskGroup group = new TaskGroup(instance("T1", 1, false));
        group.addInstance(instance("T2", 0, false));

        assertEquals(Task.TaskStatus.INCOMPLETE, group.getStatus());
        assertFalse(group.isFinished());
    }

    @Test
    public void resolvedGroupWithASkippedInstanceIsSkipped() {
        // Completed plus skipped: once nothing is open, one skipped instance makes the group
        // SKIPPED rather than COMPLETED.
        TaskGroup group = new TaskGroup(instance("T1", 1, false));
        group.addInstance(instance("T2", 5, false));

        assertEquals(Task.TaskStatus.SKIPPED, group.getStatus());
    }

    @Test
    public void groupOfCompletedInstancesIsCompleted() {
        TaskGroup group = new TaskGroup(instance("T1", 1, false));
        group.addInstance(instance("T2", 1, false));

        assertEquals(Task.TaskStatus.COMPLETED, group.getStatus());
    }

    @Test
    public void completingAnOverdueTaskTakesItOutOfTheOverdueList() {
        // Due two days ago at 09:00, open and not actionable.
        Task overdue = ToDoJson.task("OLD", 0, ToDoJson.day(-2, 9), 0, false, null);
        CellConfig model = new CellConfig();
        // The task list goes in the fifth argument; the other seven are null.
        model.populate(null, null, null, null, Collections.singletonList(overdue), null, null, null);
        TaskInstance instance = overdue.getTaskInstances().get(0);
        // With only the second flag set, findPosition finds the overdue instance before it is
        // marked.
        assertTrue(model.findPosition(false, true, false, false, false, instance) >= 0);

        // Expected to return true and, as the next assertion requires, to leave the instance out
        // of that list afterwards.
        assertTrue(model.isStatusTransition(instance, false, Task.TaskStatus.COMPLETED));
        assertEquals(-1, model.findPosition(false, true, false, false, false, instance));
    }

    @Test
    public void completingTodaysTaskKeepsItInTodaysList() {
        Task today = ToDoJson.task("NOW", 0, ToDoJson.day(0, 12), 0, false, null);
        // A second task at 13:00 the same day puts two entries in today's list.
        Task other = ToDoJson.task("OTHER", 0, ToDoJson.day(0, 13), 0, false, null);
        CellConfig model = new CellConfig();
        model.populate(null, null, null, null, Arrays.asList(today, other), null, null, null);
        TaskInstance instance = today.getTaskInstances().get(0);

        // For the list picked by the first flag, completion is not a transition and the instance
        // stays findable.
        assertFalse(model.isStatusTransition(instance, true, Task.TaskStatus.COMPLETED));
        assertTrue(model.findPosition(true, false, false, false, false, instance) >= 0);
    }
}
