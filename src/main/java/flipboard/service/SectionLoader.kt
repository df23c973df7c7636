/*
 * Fetches a section's feed in one server call. On the main thread it first applies any section
 * data the answer carries, then hands the section its items; any error goes to loadFailed instead.
 */
@file:JvmName("SectionLoader")

package flipboard.service

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Loads the section's feed from the content server. A single-URL section asks for [limit] items
 * (0 for the server's default); the section posts LoadFinished or LoadFailed when it ends.
 */
fun loadSection(section: Section, force: Boolean, isSpace: Boolean, limit: Int) {
    FlipboardManager.instance.flapClient.api.getFeed(section.remoteId, limit)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                response.section?.let { section.update(it) }
                // A missing item list is passed on as empty, not null.
                section.loaded(response.items.orEmpty())
            }, { error ->
                section.loadFailed(error)
            })
}
