/*
 * Shows a fixed error message with a retry button; pressing retry asks the host activity to reload
 * through ReloadListener, if the activity implements it. The listener is taken in onAttach and
 * dropped in onDetach, so a retry click only reaches an attached activity.
 */
package com.dradavan.app.detail;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.dradavan.app.LkwdDatabase;
import com.dradavan.app.R;
import com.dradavan.app.callback.ReloadListener;

public class ErrorFragment extends Fragment implements
        View.OnClickListener {

    private ReloadListener listener;

    public static ErrorFragment newInstance() {
        return new ErrorFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement ReloadListener leaves listener null, and retry then does
        // nothing.
        if (activity instanceof ReloadListener) {
            this.listener = (ReloadListener) activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LkwdDatabase.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_detail_not, container, false);


        TextView errorText = rootView.findViewById(R.id.errorText);
        errorText.setText("Error Loading Content. Please try again after the synchronization process completes.");

        View retry = rootView.findViewById(R.id.retryButton);
        retry.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){
            case R.id.retryButton:
                if (listener != null) {
                    listener.reload();
                }
                break;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity it has left.
        listener = null;
    }
}
