package unnamed;

import androidx.appcompat.widget.SearchView;

/**
 * Only stores the given fragment; nothing is registered at construction.
 */
public final class SearchQueryForwarder implements SearchView.OnQueryTextListener {

	public final AppChooserFragment searchController;

	public SearchQueryForwarder(AppChooserFragment searchController) {
		this.searchController = searchController;
	}

	/** Each typed character filters the list again. */
	@Override
	public boolean onQueryTextChange(String newText) {
		searchController.filter(newText);
		return true;
	}

	/** Submitting filters by the whole query, as typing did. */
	@Override
	public boolean onQueryTextSubmit(String query) {
		searchController.filter(query);
		return true;
	}

}
