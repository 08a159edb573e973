/*
 * Builds the survey screen from the Encuesta in the fragment's arguments: it shows the cleaned
 * name, sends the close control to MainActivity, and lists the items through
 * MyEncuestaItemRecyclerViewAdapter, which gets the host activity as its item-click listener.
 * onAttach stores that listener before onCreateView hands it to the adapter, and onDetach clears
 * it. ShowResult later swaps the adapter's items and redraws the list, so it relies on
 * onCreateView having built the adapter.
 */
package wseemann.media.sensacion961;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import wseemann.media.sensacion961.Models.Encuesta;
import wseemann.media.sensacion961.Models.EncuestaItem;
import wseemann.media.sensacion961.libs.TextTransform;

/**
 * Shows the survey passed in the "encuesta" argument: its name, a close control and its items.
 * The activity it is attached to hears the item clicks.
 */
public class EncuestaFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;
    private MyEncuestaItemRecyclerViewAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_encuesta, container, false);
        // The arguments must hold a Serializable Encuesta under the key "encuesta", or the cast
        // and the reads below fail.
        Encuesta encuesta = (Encuesta) getArguments().getSerializable("encuesta");

        TextView nombre = view.findViewById(R.id.encuesta_nombre);
        // clearText decodes entities and drops tags, so markup in the survey name never reaches
        // the screen.
        nombre.setText(TextTransform.clearText(encuesta.nombre));

        view.findViewById(R.id.encuesta_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).onCloseEncuestaClick();
            }
        });

        RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // mListener was set in onAttach, which Android runs before onCreateView, so the adapter
        // gets the host activity as its listener.
        adapter = new MyEncuestaItemRecyclerViewAdapter(encuesta.items, mListener, getContext());
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnListFragmentInteractionListener, or this cast throws
        // a ClassCastException on attach.
        mListener = (OnListFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Shows the items again, now with their results.
     */
    public void ShowResult(List<EncuestaItem> items) {
        adapter.updateItems(items);
        // The whole list is redrawn because the new list may differ from the old one in length and
        // content.
        adapter.notifyDataSetChanged();
    }

    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(EncuestaItem item, MyEncuestaItemRecyclerViewAdapter.ViewHolder holder);
    }
}
