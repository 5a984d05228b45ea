/*
 * Shows a list of integer action items in a dialog and passes the tapped item on to a listener
 * given before showing. showActionDialog builds the fragment, removes any dialog already shown
 * under the same tag, and puts the items and view type in the arguments. onCreateView reads those
 * arguments and, when there are items, builds a vertical RecyclerView backed by ActionAdapter. A
 * tap goes from the adapter to onItemClick, which relays it and then dismisses the dialog. The
 * listener is a plain field, not an argument, so a fragment recreated by the system has no
 * listener.
 */
package com.android.calendar;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velberia.calendar.R;
import com.velberia.log.LogUtils;

/**
 * A dialog fragment which show actions
 */
public class ActionDialogFragment extends DialogFragment implements ActionAdapter.OnItemClickListener {
    private LinearLayoutManager layoutManager;

    private RecyclerView recyclerView;

    private ActionAdapter adapter;

    /**
     * Stays 0 when the fragment has no arguments.
     */
    private int viewType = 0;

    private int from = 0;

    /**
     * Null when there are no arguments or no "extra_items" key; onCreateView then builds no list.
     */
    private int[] items;

    private int color;

    private ActionAdapter.OnItemClickListener listener;

    public void setListener(ActionAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        // No title
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // Bundle.getInt returns 0 for a missing key; showActionDialog puts neither
            // "extra_color" nor "from", so both are 0 for dialogs shown that way.
            viewType = arguments.getInt("extra_view_type");
            items = arguments.getIntArray("extra_items");
            color = arguments.getInt("extra_color");
            from = arguments.getInt("from");

        }
        View view = inflater.inflate(R.layout.fragment_dialog_action, container);
        // With no items the inflated layout is still returned, so the dialog opens with no list in
        // it.
        if (items == null || items.length == 0) {
            LogUtils.error("ActionDialogFragment", "Invalid item data");
        } else {
            recyclerView = (RecyclerView) view.findViewById(R.id.action_recycler_view);
            recyclerView.setHasFixedSize(true);
            layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
            recyclerView.setLayoutManager(layoutManager);
            // The adapter reports taps to this fragment, not to the outer listener, so each tap
            // also reaches the dismiss call in onItemClick.
            adapter = new ActionAdapter(this, viewType, items, color, from);
            recyclerView.setAdapter(adapter);
        }

        return view;
    }


    @Override
    public void onItemClick(int position, int resId, View view, int itemType) {
        // With no listener the tap still closes the dialog.
        if (listener != null) {
            listener.onItemClick(position, resId, view, itemType);
        }
        dismiss();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the caller's listener once the fragment leaves its activity.
        listener = null;
    }

    /**
     * Does nothing but log when fragment is null; otherwise uses that fragment's FragmentManager
     * for the whole transaction.
     */
    public static void showActionDialog(Fragment fragment,
                                        ActionAdapter.OnItemClickListener listener) {
        if (fragment == null) {
            LogUtils.error("ActionDialogFragment", "Invalid action dialog fragment");
        } else {
            // Removing the old dialog and showing the new one in a single transaction leaves at
            // most one dialog under this tag, and addToBackStack lets Back pop the whole
            // transaction.
            FragmentTransaction ft = fragment.getFragmentManager().beginTransaction();
            Fragment prev = fragment.getFragmentManager().findFragmentByTag("ActionDialogFragment");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);
            ActionDialogFragment dialogFragment = new ActionDialogFragment();
            dialogFragment.setListener(listener);
            Bundle newExtras = new Bundle();

            // Fixed set of three item values handed to ActionAdapter.
            int[] actions = new int[] {
                    1,
                    2,
                    3
            };
            newExtras.putIntArray("extra_items", actions);
            newExtras.putInt("extra_view_type", 0);
            dialogFragment.setArguments(newExtras);
            dialogFragment.show(ft, "ActionDialogFragment");
        }
    }
}
