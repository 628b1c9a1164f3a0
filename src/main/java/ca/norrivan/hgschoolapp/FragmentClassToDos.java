package ca.norrivan.hgschoolapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

/**
 * To-Do page of the class popup: the tasks stored for className, and an entry field to add one.
 */
public class FragmentClassToDos extends FragmentModule {

    String className;
    private View mView;
    private TodoProvider provider;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_class_todos, container, false);
        provider = new TodoProvider(getActivity(), className);

        mView.findViewById(R.id.classTodoAdd).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addTodo(v);
            }
        });

        renderTodos();
        return mView;
    }

    @Override
    public void refresh() {
        if (mView != null) {
            renderTodos();
        }
    }

    public void renderTodos() {
        ListView taskView = (ListView) mView.findViewById(R.id.classTodoList);
        // renderTodos reads mView without a check, so it is only called after onCreateView;
        // refresh guards for that.
        TodoListAdapter adapter = new TodoListAdapter(this, provider.findAll());
        adapter.provider = provider;
        adapter.setListView(taskView);
        taskView.setAdapter(adapter);
    }

    public void addTodo(View v) {
        EditText entry = (EditText) mView.findViewById(R.id.classTodoEntry);
        String title = entry.getText().toString().trim();
        // Blank and whitespace-only entries are ignored. After an add the field is cleared and the
        // list is reloaded.
        if (title.length() > 0) {
            provider.addTask(title, false);
            entry.setText("");
            renderTodos();
        }
    }
}
