/*
 * Inflates layout_delete and fills its RecyclerView with a fresh delete_adapter built over
 * dashboard.deviceIDList; the list reference is passed, with no copy made here. Every onCreateView
 * replaces the static adapter, so the field points at the adapter of the most recently created
 * view. The host must implement OnFragmentInteractionListener, which onAttach stores and onDetach
 * clears.
 */
package com.velmetec.trackback;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Manage devices screen: lists dashboard.deviceIDList through delete_adapter. The adapter is
 * kept in the static field so MessagesByDeviceAdapter can refresh it.
 */
public class fragment_delete extends Fragment {
    private OnFragmentInteractionListener mListener;
    static delete_adapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_delete, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.deleteRecycler);

        adapter = new delete_adapter(getContext(), dashboard.deviceIDList);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener, otherwise attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the detached fragment holds no reference to the activity it was attached to.
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
