package ca.norrivan.hgschoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class TodoProviderTest {

    @Test
    public void taskIsFoundForItsClassUntilDoneAndThenDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        TodoProvider provider = new TodoProvider(context, "Math");
        provider.addTask("Read chapter 3", false);
        new TodoProvider(context, "Art").addTask("Sketch", false);

        ArrayList<TodoItem> math = provider.findAll("Math");
        assertEquals(1, math.size());
        assertEquals("Read chapter 3", math.get(0).title);
        assertEquals("Math", math.get(0).course);
        assertEquals(1, provider.findIncomplete("Math").size());
        // An empty course with findAll() returns every course's tasks. The count of 2 relies on
        // Robolectric giving each test fresh app data.
        assertEquals(2, new TodoProvider(context, "").findAll().size());

        provider.updateTask("Read chapter 3", true, math.get(0).todo_id);
        assertTrue(provider.findIncomplete("Math").isEmpty());
        assertTrue(provider.findAll("Math").get(0).checked);

        provider.deleteTask(math.get(0).todo_id);
        assertTrue(provider.findAll("Math").isEmpty());
        // Deleting by id leaves the other course's task in place.
        assertFalse(provider.findAll("Art").isEmpty());
    }
}
