/*
 * Builds the SectionUi sheets behind an item's more menu and acts on the user's choices. show
 * lists the rows, and an ad gets only its report row. updateItem gathers less-like-this choices in
 * shared flags and in the sheet's selection, and acts on them once the sheet closes. Board edits
 * keep a wanted set of sources that saveBoard brings the server to, one source per call. Reports
 * flag the item, log it through logFeedback and post FLAGGED_ITEM.
 */
package flipboard.gui.section

import androidx.annotation.StringRes
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import extensions.observeOnMain
import extensions.parseHtml
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.ActionToast
import flipboard.model.BoardsResponse
import flipboard.model.FeedItem
import flipboard.model.FeedSectionLink
import flipboard.service.FeedbackManager.FeedbackEvent
import flipboard.service.FeedbackManager.FeedbackType
import flipboard.service.FlipboardManager
import flipboard.service.Section
import rx.SubscriberCallback
import ui.ActionItemViewHolder
import ui.SectionUi
import util.StringFormatter
import kotlin.jvm.internal.Ref

/** An item's more menu and the sheets it leads to: less like this, muting its source, boards, reports. */
object FeedbackActions {
    /** A sheet's row. A row about a link is picked in place; the other rows act and close the sheet. */
    class ActionItem(val title: CharSequence, val link: FeedSectionLink? = null, var onClick: (ActionItemViewHolder) -> Unit = {})

    /**
     * The getter runs on every use, so each call sees the current FlipboardManager.instance.
     */
    private val manager get() = FlipboardManager.instance

    /** The item's more menu: an ad's report, or less like this, muting its source, the user's boards and the reports. */
    fun show(event: NavigationContext, params: MoreMenuTarget.Params) {
        val activity = event.activity
        val item = params.item
        val section = event.section
        val usage = event.navFrom
        val ui = SectionUi(activity)
        // Each row's title is its string resource formatted with arg, such as a domain or a board
        // title.
        fun row(@StringRes title: Int, arg: String? = null, onClick: (ActionItemViewHolder) -> Unit) =
                ui.addItem(ActionItem(StringFormatter.format(activity.getString(title), arg), onClick = onClick))
        // An ad gets only the intrusive-ad report row.
        if (item.flintAd != null) {
            row(R.string.report_intrusive_ad, onClick = IntrusiveAdReportHandler(activity, item, section, usage))
            return
        }
        row(R.string.less_like_this, onClick = ItemActionHandler(activity, item, section, usage))
        // The mute row appears only when the item has a source domain; muting also posts
        // MUTED_ITEM for the item.
        item.sourceDomain?.let { domain ->
            row(R.string.mute_source_format, domain) {
                manager.feedbackManager.muteSources(listOf(domain))
                manager.feedbackManager.eventBus.post(FeedbackEvent(FeedbackType.MUTED_ITEM, item))
            }
        }
        // There is one edit row per section marked isToc, that is, per user board.
        manager.user.sections.filter { it.isToc }.forEach { board ->
            row(R.string.edit_board_format, board.title) { editBoard(activity, board, item) }
        }
        row(R.string.report_nsfw, onClick = NsfwReportHandler(activity, item, section, usage))
        row(R.string.report_offensive, onClick = OffensiveReportHandler(activity, item, section, usage))
        row(R.string.report_objectionable, onClick = ObjectionableReportHandler(activity, item, section, usage))
        row(R.string.report_paywall, onClick = PaywallReportHandler(item, section, usage))
        row(R.string.report_copyright, onClick = CopyrightReportHandler(item, section, usage, activity))
        row(R.string.report_trademark, onClick = TrademarkReportHandler(item, section, usage, activity))
    }

    /**
     * The less-like-this sheet. When it closes after a choice, the picked links and the choice are logged on the
     * server and the choice is posted: off topic, else not interested.
     */
    fun updateItem(activity: FlipboardActivity, item: FeedItem, section: Section, usage: String) {
        val ui = SectionUi(activity)
        // These flags go to the response handler and its rows, and the dismiss listener reads them
        // when the sheet closes.
        val offTopic = Ref.BooleanRef()
        val notInterested = Ref.BooleanRef()
        ui.setLoading(true)
        // A failed board lookup carries on as an empty response rather than an error.
        manager.sectionService.getBoards(section).onErrorReturnItem(BoardsResponse(emptyList())).observeOnMain()
                .subscribe(TocResponseHandler(ui, Ref.ObjectRef(), section, Ref.IntRef(), item.sectionLinks.orEmpty(), activity, item,
                        emptySet(), emptySet(), setOf(section), offTopic, notInterested))
        ui.dialog.setOnDismissListener {
            // Off topic wins over not interested, and a picked link alone also counts as
            // disinterest; with no choice at all, nothing is logged or posted.
            val type = when {
                offTopic.element -> FeedbackType.OFF_TOPIC
                notInterested.element || ui.selected.isNotEmpty() -> FeedbackType.DISINTEREST
                else -> return@setOnDismissListener
            }
            // Each picked link is logged as less_like_this with its remote id as the target; the
            // choice is then logged once by its lowercased name, such as "off_topic" for
            // OFF_TOPIC.
            ui.selected.forEach { logFeedback(item, section, false, "less_like_this", it.link?.remoteid, usage) }
            logFeedback(item, section, false, type.name.lowercase(), null, usage)
            manager.feedbackManager.eventBus.post(FeedbackEvent(type, item))
        }
    }

    /**
     * The less-like-this rows: not interested; off topic for each of the sections when the section is a board; then
     * each link, to pick. The sheet starts with nothing picked (selected and original are not read).
     */
    fun addSectionItems(links: List<FeedSectionLink>, activity: FlipboardActivity, ui: SectionUi, item: FeedItem, selected: Set<FeedSectionLink>,
                        original: Set<FeedSectionLink>, sections: Set<Section>, offTopic: Ref.BooleanRef, notInterested: Ref.BooleanRef, isBoard: Boolean) {
        // The not-interested row and each off-topic row pass the same two flags in opposite order.
        ui.addItem(ActionItem(activity.getString(R.string.not_interested), onClick = TrueFalseCallback(PairFlagSetter(notInterested, offTopic))))
        if (isBoard) {
            sections.forEach {
                ui.addItem(ActionItem(StringFormatter.format(activity.getString(R.string.off_topic_format), it.title),
                        onClick = TrueFalseCallback(PairFlagSetter(offTopic, notInterested))))
            }
        }
        links.forEach { link ->
            ui.addItem(ActionItem(StringFormatter.format(activity.getString(R.string.less_about_format), link.title), link).apply {
                // onClick is set after the row is built because ActionItemSelector needs the row
                // itself.
                onClick = ActionItemSelector(activity, ui.selected, this)
            })
        }
    }

    /** The board's sheet: the item's links, each to add to the board or remove from it, saved as they change. */
    private fun editBoard(activity: FlipboardActivity, board: Section, item: FeedItem) {
        val ui = SectionUi(activity)
        val version = Ref.IntRef()
        val added = mutableSetOf<Section>()
        val removed = mutableSetOf<FeedSectionLink>()
        val original = mutableSetOf<String>()
        val onServer = mutableSetOf<String>()
        // Each change saves toward the original sources plus the ids of the added sections minus
        // the ids of the removed links: with original {a, b}, adding c and removing b gives a
        // wanted set of {a, c}.
        ui.onChange = { saveBoard(board, version, onServer) { original + added.map { it.remoteId } - removed.map { it.remoteid }.toSet() } }
        ui.setLoading(true)
        manager.sectionService.getBoards(board).observeOnMain()
                .doOnNext { response ->
                    response.results.firstOrNull { it.remoteid == board.remoteId }?.let { toc -> original += toc.subsections.map { it.remoteid } }
                    onServer += original
                }
                .subscribe(BoardLinkHandler(ui, version, Ref.ObjectRef(), item.sectionLinks.orEmpty(), FeedSectionLink().apply { remoteid = board.remoteId },
                        activity, added, removed)) { ui.setLoading(false) }
    }

    /** Brings the board's sources on the server to what the user wants now, an edit at a time, each at the board's last version. */
    private fun saveBoard(board: Section, version: Ref.IntRef, onServer: MutableSet<String>, wanted: () -> Set<String>) {
        val api = manager.flapClient.api
        val want = wanted()
        // Additions go before removals, one source per call; when the server already matches the
        // wanted set, the loop stops.
        val edit = (want - onServer).firstOrNull()?.let { api.addBoardSource(board.remoteId, it, version.element) }
                ?: (onServer - want).firstOrNull()?.let { api.removeBoardSource(board.remoteId, it, version.element) }
                ?: return
        // The reply's first result gives the new version and the server's sources, and the next
        // step then runs. With want {a, c} and server {a, b}, this adds c, removes b and stops. A
        // failed edit ends the loop until the next change.
        edit.observeOnMain().subscribe({ response ->
            val toc = response.results.first()
            version.element = toc.version
            onServer.clear()
            onServer += toc.subsections.map { it.remoteid }
            saveBoard(board, version, onServer, wanted)
        }, {})
    }

    /** Adds a row that puts the link's section on the board. */
    fun toggleLink(activity: FlipboardActivity, ui: SectionUi, sections: MutableSet<Section>, link: FeedSectionLink) =
            ui.addItem(showUndoToast(activity, ui, parseHtml(link.title), R.string.add_to_board_button, R.string.undo_button,
                    onToggle = SectionToggleHandler(sections, manager.user.getSectionById(link.remoteid))))

    /** A row that makes its change (onToggle(true)), then shows a toast whose undo takes it back (onToggle(false)). */
    fun showUndoToast(activity: FlipboardActivity, ui: SectionUi, text: CharSequence, @StringRes action: Int, @StringRes undo: Int,
                      onToggle: (Boolean) -> Unit) = ActionItem("${activity.getString(action)}: $text") {
        // The change is made and saved through ui.onChange before the toast shows; undo reverses
        // it and saves again.
        onToggle(true)
        ui.onChange()
        ActionToast.create(activity, text.toString(), activity.getString(action)).apply {
            addActionButton(undo) {
                onToggle(false)
                ui.onChange()
            }
            show()
        }
    }

    /** Logs feedback on the item on the server: a report or not, its reason, and what it is about (else the item). */
    fun logFeedback(item: FeedItem, section: Section, report: Boolean, reason: String, targetId: String?, usage: String) {
        // A report is logged with the action "report", and anything else with "feedback".
        manager.flapClient.api.submitUsage(mapOf("event_category" to "item", "event_action" to if (report) "report" else "feedback",
                "reason" to reason, "item_id" to item.id, "section_id" to section.remoteId, "target_id" to targetId, "nav_from" to usage))
                .subscribe(SubscriberCallback())
    }

    fun copyrightReport(item: FeedItem, section: Section, report: Boolean, reason: String, usage: String) =
            logFeedback(item, section, report, reason, null, usage)

    /**
     * Always asks before reporting.
     */
    fun reportWithDialog(activity: FlipboardActivity?, item: FeedItem, section: Section, usage: String, reason: String, type: String) =
            reportItem(activity, item, section, usage, reason, type, true)

    /**
     * Flags the item on the server for the reason and logs the report under type; FLAGGED_ITEM is posted once the
     * server took it. With confirm a dialog asks first; with no screen to ask on, nothing is reported.
     */
    fun reportItem(activity: FlipboardActivity?, item: FeedItem, section: Section, usage: String, reason: String, type: String, confirm: Boolean) {
        if (confirm) {
            // The positive button runs this method again with confirm false, which makes the
            // report.
            MaterialAlertDialogBuilder(activity ?: return)
                    .setMessage(R.string.report_confirm_message)
                    .setPositiveButton(R.string.report_button) { _, _ -> reportItem(activity, item, section, usage, reason, type, false) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            return
        }
        // The reported section is the item's own report section when it has one, else this
        // section's id; a failed flag posts nothing.
        manager.flapClient.api.flagItem(item.socialActivityId, item.sectionIdToReportWhenFlagged ?: section.sectionId, item.sourceURL, reason)
                .observeOnMain()
                .subscribe({ manager.feedbackManager.eventBus.post(FeedbackEvent(FeedbackType.FLAGGED_ITEM, item)) }, {})
        // The report is logged right away, without waiting for the outcome of the flag.
        logFeedback(item, section, true, type, null, usage)
    }
}
