/*
 * Shows the items of one tab as a list and opens CtgListActivity when a row is tapped. The tab
 * index comes from the constructor or from saved state. It selects a tab from the list
 * CtgApplication holds, and that tab's items feed a CtgListAdapter. The fragment is retained, and
 * the index is also written to the saved state so it survives being rebuilt.
 */
package com.symerex.minecraft.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.symerex.minecraft.CtgApplication;
import com.symerex.minecraft.R;
import com.symerex.minecraft.activities.CtgListActivity;
import com.symerex.minecraft.adapters.CtgListAdapter;
import com.symerex.minecraft.models.CtgItems;
import com.symerex.minecraft.models.CtgTab;

import java.util.List;

public class CtgListFragment extends Fragment {
    private static final String ARGUMENT_PAGE_NUMBER = "arg_page_number";
    private static final String TAG_TAB_ID = "tabId";
    private static final String TAG_CONTENT_ID = "contentId";

    /**
     * Index into CtgApplication.getModelTabs(); it stays 0 when the no-argument constructor runs
     * and there is no saved state.
     */
    private int tabPosition;

    public CtgListFragment() {
    }

    public CtgListFragment(int position) {
        super();
        this.tabPosition = position;
    }

    /**
     * Returns a new instance of this fragment for the given position.
     *
     * @param position position of the tab
     * @return Instance of this fragment
     */
    public static CtgListFragment newInstance(int position) {
        return new CtgListFragment(position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps tabPosition across activity recreation.
        this.setRetainInstance(true);
    }

    /* (non-Javadoc)
     * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A saved value replaces whatever the constructor set.
        if (savedInstanceState != null) {
            tabPosition = savedInstanceState.getInt(ARGUMENT_PAGE_NUMBER);
        }

        // With a null parent, the root element's layout parameters are not applied at inflation.
        View rootView = inflater.inflate(R.layout.activity_list, null);


        List<CtgTab> tabs = ((CtgApplication) getActivity().getApplication()).getModelTabs();
        // tabPosition must be a valid index into the tab list, or get() throws.
        final List<CtgItems> itemsList = tabs.get(tabPosition).getItems();

        ListView listView = (ListView) rootView.findViewById(R.id.lV);
        listView.setFooterDividersEnabled(false);
        listView.setHeaderDividersEnabled(false);
        listView.setDividerHeight(-1);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // No header views are added here, so the clicked position equals the item's index
                // in itemsList, which the receiving activity gets as contentId next to tabId.
                Intent intent = new Intent(getActivity().getApplicationContext(), CtgListActivity.class);
                intent.putExtra(TAG_TAB_ID, tabPosition);
                intent.putExtra(TAG_CONTENT_ID, position);
                getActivity().startActivity(intent);
            }
        });
        CtgListAdapter adapter = new CtgListAdapter(getActivity().getApplicationContext(), itemsList);

        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written here so onCreateView can restore the same tab.
        outState.putInt(ARGUMENT_PAGE_NUMBER, tabPosition);
    }
}
