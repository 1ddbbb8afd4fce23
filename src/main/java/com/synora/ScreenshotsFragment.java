/*
 * Shows a vertical list backed by a CaptureAdapter held in a package-visible field. The fragment
 * only sets up the list and attaches whatever adapter the field holds.
 */
package com.synora;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.synora.adapter.CaptureAdapter;

public final class ScreenshotsFragment extends Fragment {
    RecyclerView recyclerView;
    CaptureAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pelicula_capturas, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv);
        LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setHasFixedSize(true);
        // The field is read once, when the view is created, so it must be assigned before
        // onCreateView for its items to appear.
        recyclerView.setAdapter(adapter);
        return view;
    }
}
