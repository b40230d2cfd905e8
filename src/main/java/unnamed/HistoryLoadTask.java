/*
 * onPreExecute shows the progress bar and hides the content, and doInBackground opens the database
 * through its helper. onPostExecute always restores the views and starts the activity's postponed
 * enter transition. Only when opening succeeded and the fragment, its adapter, its database and a
 * live activity remain does it load the list and the chart.
 */
package unnamed;

import android.os.AsyncTask;
import android.view.View;

import androidx.core.widget.ContentLoadingProgressBar;

import java.lang.ref.WeakReference;

/**
 * Opens the battery history's database off the main thread (creating or upgrading it), then
 * fills the list, draws the selected row's chart and swaps the progress bar for the content.
 */
public final class HistoryLoadTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * The fragment is held weakly, so the task does not keep it alive, and each step reads it
     * again.
     */
    public final WeakReference<ClickHandler> fragmentRef;
    public final View content;
    public final ContentLoadingProgressBar progressBar;

    public HistoryLoadTask(ClickHandler fragment, View content, ContentLoadingProgressBar progressBar) {
        this.fragmentRef = new WeakReference<>(fragment);
        this.content = content;
        this.progressBar = progressBar;
    }

    @Override
    public void onPreExecute() {
        if (progressBar != null) {
            progressBar.show();
        }
        if (content != null) {
            content.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public Boolean doInBackground(Void... params) {
        ClickHandler fragment = fragmentRef.get();
        // A missing fragment or database returns false, which makes onPostExecute skip loading.
        if (fragment == null || fragment.database == null) {
            return false;
        }
        // The database returned here is discarded; the call matters only because it creates or
        // upgrades the database off the main thread.
        fragment.database.helper.getWritableDatabase();
        return true;
    }

    @Override
    public void onPostExecute(Boolean opened) {
        ClickHandler fragment = fragmentRef.get();
        if (progressBar != null) {
            // The views and the transition are restored before the checks below, so a failed load
            // never leaves the screen stuck behind the progress bar.
            progressBar.hide();
        }
        if (content != null) {
            content.setVisibility(View.VISIBLE);
        }
        // The activity holds its enter transition until the history is loaded.
        if (fragment != null && fragment.getActivity() != null) {
            fragment.getActivity().supportStartPostponedEnterTransition();
        }
        if (!opened || fragment == null || fragment.adapter == null || fragment.database == null
                || fragment.getActivity() == null || fragment.getActivity().isFinishing()) {
            return;
        }
        fragment.adapter.loadItems();
        // An out-of-range selection becomes -1; for example, selectedIndex 5 with 3 items passes
        // -1.
        fragment.adapter.loadChartData(fragment.adapter.selectedIndex < fragment.adapter.getItemCount()
                ? fragment.adapter.selectedIndex : -1);
    }
}
