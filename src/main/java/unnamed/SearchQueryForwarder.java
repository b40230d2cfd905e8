package unnamed;

import androidx.appcompat.widget.SearchView;

/**
 * Only stores the given fragment; nothing is registered at construction.
 */
public final class SearchQueryForwarder implements SearchView.k {

	public final AppChooserFragment searchController;

	public SearchQueryForwarder(AppChooserFragment searchController) {
		this.searchController = searchController;
	}

}
