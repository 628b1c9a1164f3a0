/*
 * Holds one to-do: its title, checked state, numeric id and an optional course, which stays null
 * when a three-argument constructor is used.
 */
package ca.norrivan.hgschoolapp;

public class TodoItem {
    public boolean checked;
    public String title;
    public int todo_id;
    public String course;

    public TodoItem (String title, boolean checked, int todo_id) {
        this.checked = checked;
        this.title = title;
        this.todo_id = todo_id;
    }

    /**
     * Only the exact lowercase string "yes" counts as checked; any other string, including "Yes",
     * gives false, and a null string throws NullPointerException.
     */
    public TodoItem (String title, String checked, int todo_id) {
        if (checked.equals("yes")) {
            this.checked = true;
        } else {
            this.checked = false;
        }
        this.title = title;
        this.todo_id = todo_id;
    }

    public TodoItem (String title, boolean checked, int todo_id, String course) {
        this.checked = checked;
        this.title = title;
        this.todo_id = todo_id;
        this.course = course;
    }

    public TodoItem (String title, String checked, int todo_id, String course) {
        if (checked.equals("yes")) {
            this.checked = true;
        } else {
            this.checked = false;
        }
        this.title = title;
        this.todo_id = todo_id;
        this.course = course;
    }
}
