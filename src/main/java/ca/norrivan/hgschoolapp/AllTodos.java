package ca.norrivan.hgschoolapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ShareActionProvider;

import java.util.ArrayList;

public class AllTodos extends FragmentModule {

    private TodoListAdapter adapter;
    private ListView taskView;
    private EditText etNewTask;
    EditText input;
    SharedPreferences defaults;
    private TodoProvider provider;
    private SwipeDetector swipeDetector;

    ArrayList<TodoProvider> providers;
    ArrayList<ListView> taskViews;

    ShareActionProvider mShareActionProvider;

    ArrayList<String> classnames;
    ArrayList<TodoListAdapter> adapters;
    ArrayList<String> myStringArray1;

    int titleColor;
    int appColor;

    LinearLayout container;
    String className;
    int index;
    String key;
    String key2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.all_todos, container, false);

        defaults = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // An empty class name is what the provider gets here, so this screen is not tied to one
        // class.
        className = "";
        provider = new TodoProvider(getActivity(), className);
        taskView = (ListView) rootView.findViewById(R.id.taskListf);

        renderTodos();

        return rootView;
    }

    @Override
    public void refresh() {
        // Before onCreateView runs, provider and taskView are both null, so re-rendering has to
        // wait.
        if(provider!=null) {
            renderTodos();
        }
    }

    public void renderTodos() {

        final ArrayList<TodoItem> todos = provider.findAll();

        if (!(todos.isEmpty())) {
            adapter = new TodoListAdapter(this, todos);
            // Set to -1 on each new adapter, so no row starts out in the deleting state.
            adapter.deleting = -1;
            taskView.setAdapter(adapter);
            adapter.setListView(taskView);
            // The adapter gets the same provider, so changes it makes go through the store this
            // fragment reads.
            adapter.provider = provider;

            taskView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    provider.updateTask(todos.get(position).title, !todos.get(position).checked, todos.get(position).todo_id);
                    // Re-rendering gives a new adapter, and a listener bound to the updated list,
                    // so later taps stay in step with the rows.
                    renderTodos();
                }
            });

        } else {
            taskView.setVisibility(View.GONE);
            // An adapter over the empty list still replaces any earlier one, so rows from before
            // are not left on screen.
            adapter = new TodoListAdapter(this, todos);
            taskView.setAdapter(adapter);
            taskView.setVisibility(View.VISIBLE);
            Log.d("todolist", "no tasks found");
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result code of 1 is the only one that leads to saveTodos.
        if(resultCode == 1) {
            saveTodos(null);
        }
    }

    public void saveTodos(View view) {
        provider.close();
    }

}
