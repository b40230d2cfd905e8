/*
 * Undo action on a snackbar shown after an agent was removed from the disconnected-agents list. A
 * click dismisses the snackbar, writes the saved record back to the database, and reinserts it
 * into the adapter's list at its old position with an insert notification.
 */
package unnamed;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

public class UndoClickListener3 implements View.OnClickListener {
    public final DisconnectedAgentsFragment.AgentAdapter callback;

    public final Snackbar snackbar;

    public final DisconnectedRecord item;

    public final int position;

    public UndoClickListener3(DisconnectedAgentsFragment.AgentAdapter listItemCallback, Snackbar snackbar2, DisconnectedRecord agent, int position2) {
        this.callback = listItemCallback;
        this.snackbar = snackbar2;
        this.item = agent;
        this.position = position2;
    }

    @Override
    public void onClick(View view) {
        snackbar.dismiss();
        // Restore the removed agent in storage and in the list
        DisconnectedAgentDb agentDb = new DisconnectedAgentDb(this.callback.fragment.getContext());
        agentDb.insert(this.item);
        // The database helper is opened and closed on each undo click, so no connection outlives
        // the click.
        agentDb.close();
        this.callback.agents.add(this.position, this.item);
        this.callback.notifyItemInserted(this.position);
    }
}
