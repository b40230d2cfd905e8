/*
 * Shows the stored disconnected-agent records in a list, with a delete button on each row and a
 * floating button that deletes all of them; each deletion offers undo from a snackbar. onStart
 * reloads the data from DisconnectedAgentDb, replacing the adapter's list. Each deletion writes to
 * the database first, then updates the in-memory list and notifies the adapter. The FAB is hidden
 * while the list is dragged and while paused, and it stays hidden when the list is empty or the
 * host MainActivity2 does not allow it. onDestroy releases the adapter, listeners and views.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import hu.selronia.mibandage.MiBandageApp;
import hu.selronia.mibandage.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Deletion, undo and loading each open a fresh DisconnectedAgentDb and close it right after use.
 */
public final class DisconnectedAgentsFragment extends BaseFragment implements View.OnClickListener {

    public RecyclerView recyclerView;

    /**
     * Belongs to the activity's layout, so it is shared with the activity and its listener is
     * cleared in onDestroy.
     */
    public FloatingActionButton fab;

    public AgentAdapter adapter;


    /**
     * Runs once the view from onCreateView exists, so getView is non-null here.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.recyclerView = (RecyclerView) getView().findViewById(R.id.list);
        // Declares that adapter changes do not change the RecyclerView's own size, so it can skip
        // relayouting itself.
        this.recyclerView.setHasFixedSize(true);

        // Create and set the layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        this.recyclerView.setLayoutManager(linearLayoutManager);
        this.recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Create and set the adapters and view holders
        this.adapter = new AgentAdapter();
        this.recyclerView.setAdapter(this.adapter);

        this.fab = (FloatingActionButton) getActivity().findViewById(R.id.fab);
        this.fab.setOnClickListener(this);

        // Hide the FAB when the list is being scrolled, show it when the scroll stops
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView rv, int newState) {
                // Only the drag and idle states change the FAB; the settling state of a fling
                // leaves it as it is, and idle shows it only if updateFabState's checks pass.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    // Scrolling started
                    DisconnectedAgentsFragment.this.updateFabState(false);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Scrolling stopped
                    DisconnectedAgentsFragment.this.updateFabState(true);
                }
            }


            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {

            }

        });
    }


    /**
     * Deletes every record: the database first, then the list, then the UI. The copy is taken
     * before clearing, so undo and the analytics count still have the records.
     */
    @Override
    public void onClick(View view) {
        // Create a copy of all data that can be used for undo
        final List<DisconnectedRecord> removed = new ArrayList<>(this.adapter.agents);

        // Clear all agents
        AgentAdapter adapter = this.adapter;
        DisconnectedAgentDb db = new DisconnectedAgentDb(getActivity());
        // The count is taken before clear so the removal notice covers every old row: 5 records
        // give the range starting at 0 with 5 items.
        int size = adapter.agents.size();
        db.clearAll();
        db.close();
        adapter.agents.clear();
        adapter.notifyItemRangeRemoved(0, size);
        // With no agents left there is nothing to delete until undo or a reload restores them.
        this.fab.setEnabled(false);

        Snackbar snackbar = Snackbar.make(this.getView(), 2131820842, Snackbar.LENGTH_LONG);
        // The undo action re-inserts each record into the database and appends them to the list;
        // clearing the copy afterwards means a repeated tap restores nothing.
        snackbar.setAction(2131820896, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First dismiss the message
                snackbar.dismiss();

                // Then re-add all deleted items using a single event
                AgentAdapter agentAdapter = DisconnectedAgentsFragment.this.adapter;
                DisconnectedAgentDb agentDb = new DisconnectedAgentDb(DisconnectedAgentsFragment.this.getActivity());
                for (DisconnectedRecord agent : removed) {
                    agentDb.insert(agent);
                }
                agentDb.close();

                agentAdapter.agents.addAll(removed);
                // Records are appended to whatever the list already holds, so a full refresh is
                // used.
                agentAdapter.notifyDataSetChanged();
                DisconnectedAgentsFragment.this.fab.setEnabled(true);

                // Finally clear the data
                removed.clear();
            }
        });
        snackbar.show();

        Bundle bundle = new Bundle();
        // Logged right after the snackbar appears and before undo can run, so the value is the
        // number of records deleted.
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, String.valueOf(removed.size()));
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "agent.deleteAll");

        MiBandageApp.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Not attached here; the fragment manager adds the view itself.
        return inflater.inflate(2131492982, container, false);
    }


    /**
     * Drops the references held by the adapter, the FAB listener and the scroll listeners. fab and
     * recyclerView are expected to have been set by onActivityCreated.
     */
    @Override
    public void onDestroy() {
        if (this.adapter != null) {
            this.adapter.agents.clear();
            this.adapter.agents = null;
            this.adapter.date = null;
            this.adapter.dateFormat = null;
        }
        this.adapter = null;

        this.fab.setOnClickListener(null);
        this.fab = null;

        this.recyclerView.clearOnScrollListeners();
        this.recyclerView = null;

        super.onDestroy();
    }


    /**
     * Hidden while paused; onResume shows it again if the list and the activity allow it.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.updateFabState(false);
    }


    @Override
    public void onResume() {
        super.onResume();
        this.updateFabState(true);
    }


    /**
     * Reloads from the database each time the fragment starts; clearing first keeps repeated
     * starts from duplicating rows. onActivityCreated has already created the adapter by this
     * point.
     */
    @Override
    public void onStart() {
        super.onStart();

        AgentAdapter adapter = this.adapter;
        DisconnectedAgentDb db = new DisconnectedAgentDb(getActivity());
        adapter.agents.clear();
        adapter.agents.addAll(db.loadAll());
        db.close();
        adapter.notifyDataSetChanged();
        this.updateFabState(true);
    }


    /**
     * Shows the FAB only when asked to, when the adapter exists, the list is non-empty and the
     * host MainActivity2 allows it; every other case hides it. The host must be a MainActivity2 or
     * the cast fails. Enabling here undoes the disable set by delete-all.
     */
    public void updateFabState(boolean show) {
        if (this.fab != null) {
            if (show && this.adapter != null) {
                List<DisconnectedRecord> data = this.adapter.agents;
                //noinspection ConstantConditions
                if (data != null && !data.isEmpty() && ((MainActivity2) this.getActivity()).canShowFab()) {
                    this.fab.setEnabled(true);
                    this.fab.show();
                } else {
                    this.fab.hide();
                }
            } else {
                this.fab.hide();
            }
        }
    }


    /**
     * An inner class, so row binding can read strings through the enclosing fragment.
     */
    public class AgentAdapter extends RecyclerView.Adapter {

        /**
         * Built once, with the locale that is current when the adapter is created.
         */
        public DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.MEDIUM, Locale.getDefault());

        /**
         * One Date is reused and reset on each bind instead of allocating one per row.
         */
        public Date date = new Date();

        /** The fragment that shows this list; undo reaches its context through it. */
        public final DisconnectedAgentsFragment fragment = DisconnectedAgentsFragment.this;

        /**
         * Set to null in onDestroy, which is why getItemCount checks it.
         */
        public List<DisconnectedRecord> agents = new ArrayList<>();


        @Override
        public int getItemCount() {
            return this.agents != null ? this.agents.size() : 0;
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            DisconnectedAgentsFragment.AgentAdapter.AgentViewHolder viewHolder = (DisconnectedAgentsFragment.AgentAdapter.AgentViewHolder) holder;
            DisconnectedRecord agent = this.agents.get(position);

            // Picks the title and icon by the record type's ordinal; an ordinal outside 0 to 2
            // leaves whatever a recycled holder showed before.
            switch (agent.type.ordinal()) {
                case 0: {
                    viewHolder.titleText.setText(DisconnectedAgentsFragment.this.getString(2131821308));
                    viewHolder.statusIcon.setImageResource(2131231312);
                    break;
                }
                case 1: {
                    viewHolder.titleText.setText(DisconnectedAgentsFragment.this.getString(2131821086));
                    viewHolder.statusIcon.setImageResource(2131231198);
                    break;
                }
                case 2: {
                    viewHolder.titleText.setText(DisconnectedAgentsFragment.this.getString(2131820970));
                    viewHolder.statusIcon.setImageResource(2131230882);
                    break;
                }
            }

            // Records with isNew false show their title, subtitle and icon in the disabled state.
            viewHolder.titleText.setEnabled(agent.isNew);
            viewHolder.subtitleText.setEnabled(agent.isNew);
            viewHolder.statusIcon.setEnabled(agent.isNew);

            // agent.time is read as milliseconds since the epoch.
            this.date.setTime(agent.time);
            viewHolder.subtitleText.setText(this.dateFormat.format(this.date));
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent for its layout parameters but not attached, since
            // RecyclerView adds the view itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(2131493147, parent, false);
            return new DisconnectedAgentsFragment.AgentAdapter.AgentViewHolder(view);
        }


        /**
         * The holder handles clicks on its own delete button.
         */
        public class AgentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            public final AppCompatImageView statusIcon;

            public final TextView titleText;

            public final TextView subtitleText;

            public final AppCompatImageButton deleteButton;


            public AgentViewHolder(View itemView) {
                super(itemView);

                this.statusIcon = (AppCompatImageView) itemView.findViewById(R.id.image);
                this.titleText = (TextView) itemView.findViewById(R.id.title);
                this.subtitleText = (TextView) itemView.findViewById(R.id.subtitle);
                this.deleteButton = (AppCompatImageButton) itemView.findViewById(R.id.delete);

                this.deleteButton.setOnClickListener(this);
            }


            @Override
            public void onClick(View view) {
                // getAdapterPosition returns -1 when the row is no longer bound, for example
                // during a removal animation; such clicks are ignored.
                if (view.getId() == R.id.delete && this.getAdapterPosition() > -1) {
                    // Keep the removed item so that it can be restored by undo
                    final DisconnectedRecord removed = AgentAdapter.this.agents.get(this.getAdapterPosition());
                    int adapterPosition = this.getAdapterPosition();

                    DisconnectedAgentDb db = new DisconnectedAgentDb(DisconnectedAgentsFragment.this.getContext());
                    // Deletes the single row whose _id matches the record's id, which is passed as
                    // a bound argument.
                    SupportSQLiteDatabase database = db.database.getWritableDatabase();
                    String[] whereArgs = {String.valueOf(removed.id)};
                    database.delete("disconnected_agent", "_id = ?", whereArgs);
                    db.close();

                    // Removing by object drops the first list element equal to the record.
                    AgentAdapter.this.agents.remove(removed);
                    AgentAdapter.this.notifyItemRangeRemoved(adapterPosition, 1);

                    Snackbar snackbar = Snackbar.make(DisconnectedAgentsFragment.this.getView(), 2131820842, Snackbar.LENGTH_LONG);
                    // The position was captured before the removal, so undo receives the deleted
                    // row's old place along with the record and the snackbar.
                    snackbar.setAction(2131820896, new UndoClickListener3(AgentAdapter.this, snackbar, removed, adapterPosition));
                    snackbar.show();
                }
            }
        }
    }
}
