/*
 * Base fragment that inflates the layout named by layoutId, keeps its host activity and, once its
 * view exists, registers itself as the activity's current fragment with state 0. The static
 * executor is a cached thread pool shared by the tasks that use it, such as scoring and code
 * uploads.
 */
package app.video;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cysaren.pzdd.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

public class TaskFragment extends Fragment {
    public static ExecutorService executor;
    public MainActivity activity;
    /**
     * Must be set before the view is created; it is the only input to onCreateView.
     */
    public int layoutId;
    public String label;
    public View rootView;
    public PopupWindow popupWindow;

    static {
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a MainActivity, or this cast throws.
        this.activity = (MainActivity) this.getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the parent itself.
        return inflater.inflate(this.layoutId, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.rootView = this.getView();
        this.activity.currentFragment = this;
        this.activity.fragmentState = 0;
    }

    /**
     * No-op hook for server replies, for subclasses to override.
     */
    public void onDataReceived(int funcId, String nonce, JSONArray data, String message, byte[] bytes) {
    }
}
