package business.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Shared by the business-detail screen (BusinessDetailMain) and its detail page (BusinessDetailFragment): the
 * feature ids of the listing the page shows, posted once its details are bound; the screen adjusts its shop tab.
 */
class BusinessDetailViewModel : ViewModel() {
    val packages = MutableLiveData<IntArray>()

    /**
     * A null list is ignored, so observers keep the last ids. setValue must run on the main
     * thread.
     */
    fun markViewed(ids: IntArray?) {
        if (ids != null) packages.value = ids
    }
}
