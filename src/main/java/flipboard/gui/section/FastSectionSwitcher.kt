/*
 * Builds a bottom-sheet guide for a section: a header plus a scrolling list, filled from different
 * sources depending on the section's kind. The constructor inflates the views, sets the header,
 * and starts asynchronous loads right away. Each load does its work off the main thread, switches
 * to the main thread, and then replaces the adapter's items. For table-of-contents sections the
 * list also edits the section's sources: picker pages are pushed onto a ViewFlipper above the
 * guide page, a pick returns to the guide and sends an add or remove request, and the response
 * rebuilds the list. show() must be called to put the flipper into the dialog.
 */
package flipboard.gui.section

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import boards.BoardActions
import com.flipboard.data.models.ValidSectionLink
import com.google.android.material.bottomsheet.BottomSheetBehavior
import util.StringFormatter.format
import extensions.observeInBackground
import extensions.observeOnMain
import extensions.parseHtml
import extensions.subscribeOnIo
import flipboard.activities.FlipboardActivity
import flipboard.core.R
import flipboard.gui.SectionDialog
import flipboard.gui.SwitcherOptionsMenu
import flipboard.gui.board.BoardMenus
import flipboard.io.SectionTypes
import flipboard.model.BoardsResponse
import flipboard.model.CommentaryResult
import flipboard.model.FeedItem
import flipboard.model.Image
import flipboard.model.SidebarGroup
import flipboard.model.TocSection
import flipboard.model.TopicInfo
import flipboard.model.flapresponse.ContentGuideItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.util.ItemUtil
import flipboard.toolbox.usage.UsageEvent
import menus.SectionMenus
import rx.SubscriberCallback
import picker.SectionPicker
import picker.SectionPickerItem
import sheets.SectionPickerSheet
import toast.Toaster
import usage.UsageTracker
import utils.openMagazineInvite

/**
 * The dialog describes parentSection when one is given, otherwise section. subsections and
 * onSubsectionSelected are used only in the followable branch, and only when parentSection is
 * non-null. navFrom is passed to source edits for tracking, while most other calls pass a fixed
 * "fast_section_switcher".
 */
class FastSectionSwitcher(
    private val activity: FlipboardActivity,
    section: Section,
    parentSection: Section? = null,
    subsections: List<ValidSectionLink>? = null,
    private val onSubsectionSelected: ((ValidSectionLink) -> Unit)? = null,
    private val navFrom: String = "fast_section_switcher",
) {
    /**
     * All header, list and menu logic reads this rather than section, so passing a parent shows
     * the parent's guide and lists its subsections as rows.
     */
    private val displaySection: Section = parentSection ?: section
    /**
     * Page stack for the dialog. Child 0 is always the guide page; picker pages are pushed with
     * showFlipper and all removed again by clearFlipper.
     */
    private val viewFlipper: ViewFlipper
    private val headerRoot: View
    private val header: SectionContentGuideHeaderView
    private val contentRecycler: RecyclerView
    private val dialog: SectionDialog
    private val adapter: SectionAdapter

    init {
        // view flipper holding the pages
        viewFlipper = ViewFlipper(activity)

        // flipper root view, header view section, content recycler
        headerRoot = LayoutInflater.from(activity).inflate(R.layout.section_content_guide, viewFlipper)
        header = headerRoot.findViewById(R.id.section_content_guide_header)
        contentRecycler = headerRoot.findViewById(R.id.section_content_guide_content)

        // bottom sheet dialog and list adapter
        dialog = SectionDialog(activity)
        adapter = SectionAdapter()

        // A vertical, non-reversed list. Every list update in this class calls submit and then a
        // full notifyDataSetChanged.
        contentRecycler.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        contentRecycler.adapter = adapter
        // header and content for the section type
        header.setTitle(if (displaySection.isFollowable) displaySection.title?.let { parseHtml(it) } else displaySection.title)
        // True only for a magazine whose record the user service returns and whose author id
        // equals the current user's id. A missing magazine falls to false through the elvis
        // operator.
        val canEdit =
            displaySection.isMagazine && FlipboardManager.instance.userService.getMagazine(displaySection.sectionMeta.magazineTarget)?.let {
                FlipboardManager.instance.userService.userId == it.author.userid
            } ?: false
        // The callback passed to the header dismisses the whole dialog.
        header.bindSection(displaySection) { dialog.dismiss() }
        // Dynamic feeds never get an options button. Any other section gets one if the user owns
        // it, can edit it as a magazine, or its type is not hidden.
        header.setOptionsButtonVisibility(!displaySection.sectionMeta.dynamicFeed && (displaySection.isOwnedByUser || canEdit || !SectionTypes.isHidden(displaySection)))
        header.setOnOptionsClick { v: View ->
            val switcherOptionsMenu = SwitcherOptionsMenu(activity, v)
            // && binds tighter than ||, so this reads (not logged in && followable &&
            // board-eligible) || isTopic. A topic therefore always gets board items, and magazine
            // items are added only when that whole test fails.
            if (!FlipboardManager.instance.userService.isLoggedInSomething && displaySection.isFollowable && displaySection.isBoardEligible || displaySection.isTopic) {
                BoardMenus.addBoardItems(switcherOptionsMenu, activity, displaySection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", object: () -> Unit {
                    override fun invoke() {
                        dialog.dismiss()
                    }
                })
            } else if (displaySection.isMagazine) {
                BoardMenus.addMagazineItems(switcherOptionsMenu, activity, displaySection, UsageEvent.MethodEventData.overflow_menu, "fast_section_switcher", object: () -> Unit {
                    override fun invoke() {
                        dialog.dismiss()
                    }
                })
            }
            // Section items are added after the board or magazine items in every case. Each
            // callback closes the dialog once its menu action runs.
            SectionMenus.addSectionItems(
                switcherOptionsMenu,
                activity,
                displaySection,
                UsageEvent.MethodEventData.overflow_menu,
                "fast_section_switcher",
                true,
                false,
                object: () -> Unit {
                    override fun invoke() {
                        dialog.dismiss()
                    }
                })
            // The menu is built fresh on each click and anchored to the clicked view.
            switcherOptionsMenu.show()
        }

        val userService = FlipboardManager.instance.userService
        val flipAccount = userService.getAccount("flipboard")
        // The branches are tested in order and only the first match runs. A section that is both a
        // topic and followable, for example, is handled only as a topic.
        if (displaySection.isToc) {
            // The byline uses the current user's "flipboard" account. When that account is absent,
            // null image and name values are passed on.
            header.setContent(
                SectionContentGuideHeaderView.HeaderStyle.SMALL_INLINE,
                flipAccount?.getImage(),
                format(activity.getString(R.string.toc_magazine_byline), flipAccount?.getName()))
            // The description comes from the first board only. addSourcesSection then replaces the
            // list with that board's source rows.
            FlipboardManager.instance.sectionService.getBoards(displaySection)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { boards ->
                    header.setDescription(boards.results.firstOrNull()?.description)
                    addSourcesSection(boards)
                }
                .subscribe(SubscriberCallback())
        } else if (displaySection.isTopic) {
            header.setContent(SectionContentGuideHeaderView.HeaderStyle.HIDDEN)
            FlipboardManager.instance.sectionService.getBoards(displaySection)
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { boards ->
                    val subs = (boards.results.firstOrNull()?.subsections ?: emptyList()).take(3)
                    // Worked example: five subsections become three after take(3) and pick the
                    // three-title format. Two use the two-title format. One or zero fall through
                    // to else, which shows the section's own title rather than any subsection's.
                    val descriptionHtml = when(subs.size) {
                        3 -> {
                            activity.resources.run {
                                format(
                                    getString(R.string.stories_about_3_topics_and_more_html_format),
                                    subs[0].title,
                                    subs[1].title,
                                    subs[2].title
                                )
                            }
                        }
                        2 -> {
                            activity.resources.run {
                                format(
                                    getString(R.string.stories_about_2_topics_and_more_html_format),
                                    subs[0].title,
                                    subs[1].title
                                )
                            }
                        }
                        else -> {
                            activity.resources.run {
                                format(
                                    getString(R.string.stories_about_1_topic_and_more_html_format),
                                    displaySection.title
                                )
                            }
                        }
                    }
                    // The format string holds markup. Parsing it and calling toString keeps only
                    // the plain text, so styling is dropped.
                    header.setDescription(parseHtml(descriptionHtml).toString())
                }
                .subscribe(SubscriberCallback())

            // Each guide group becomes a header row followed by one row per section, all flattened
            // into one list. Groups A with two sections and B with one give five rows: A, two
            // rows, B, one row. The mapping runs on a background scheduler before the switch to
            // main.
            FlipboardManager.instance.sectionService.getContentGuideApi()
                .getContentGuide(displaySection.remoteId)
                .subscribeOnIo()
                .observeInBackground()
                .map { contentGuideResponse ->
                    contentGuideResponse.groups.flatMap { group ->
                        listOf<SectionListItem>(SectionHeaderItem(group.title)) + group.sections.map { item ->
                            var imgRes = R.drawable.light_gray_box
                            // Profile feeds use the avatar placeholder instead of the gray box and
                            // pass profile=true to the row. Any other feedType keeps the gray box.
                            val profile = item.feedType == "profile"
                            if (profile) {
                                imgRes = R.drawable.avatar_default
                            }
                            SectionItem(
                                item.title,
                                item.description,
                                item.service,
                                item.image,
                                null,
                                imgRes,
                                profile,
                                ContentGuideItemOpener(item),
                                0,
                                0,
                                null)
                        }
                    }
                }
                .observeOnMain()
                .doOnNext { items ->
                    adapter.submit(items)
                    // This replaces whatever the adapter held before. The header branch above does
                    // not add rows, so the topic list comes only from the content guide.
                    adapter.notifyDataSetChanged() }
                .subscribe(SubscriberCallback())
        }

        else if (displaySection.isMagazine) {
            // For the user's own magazine the byline shows the user's account. For anyone else's
            // it shows the profile link image and the section's display name.
            if (displaySection.isMine(userService)) {
                header.setContent(
                    SectionContentGuideHeaderView.HeaderStyle.SMALL_INLINE,
                    flipAccount?.getImage(),
                    format(
                        activity.getString(R.string.toc_magazine_byline),
                        flipAccount?.getName()
                    )
                )
            } else {
                header.setContentImage(
                    SectionContentGuideHeaderView.HeaderStyle.SMALL_INLINE,
                    displaySection.sectionMeta.profileSectionLink?.image,
                    format(
                        activity.getString(R.string.toc_magazine_byline),
                        displaySection.displayName
                    )
                )
            }
            val description = displaySection.sectionInfo.description
            // With a social activity id, the description is filled later by CommentaryHandler,
            // which can put the follower count in front of it. Without one, the plain description
            // is set at once.
            val commentaryRemoteId = displaySection.serverItem?.socialActivityId
            if (commentaryRemoteId != null) {
                FlipboardManager.instance
                    .fetchCommentary(
                        listOf(commentaryRemoteId),
                        CommentaryHandler(description)
                    )
            } else {
                header.setDescription(description)
            }
            FlipboardManager.instance.sectionService.getContentGuideApi()
                .magazineContributors(displaySection.remoteId)
                .subscribeOnIo()
                .observeInBackground()
                .map { response ->
                    val items = mutableListOf<SectionListItem>()
                    // This is evaluated inside map, so ownership is checked on the background
                    // thread when the response arrives, not at construction.
                    val isMine = displaySection.isMine(FlipboardManager.instance.userService)
                    // The contributors header appears only when at least one contributor is
                    // returned. Only the owner's header carries the edit action, which opens the
                    // magazine invite flow.
                    if (response.contributors.isNotEmpty()) {
                        if (isMine) {
                            items.add(
                                SectionHeaderItem(
                                    activity.getString(R.string.contributors_header),
                                    activity.getString(R.string.edit_button),
                                    object : () -> Unit {
                                        override fun invoke() {
                                            openMagazineInvite(
                                                activity,
                                                displaySection.remoteId,
                                                "fast_section_switcher"
                                            )
                                        }
                                    }
                                )
                            )
                        } else {
                            items.add(
                                SectionHeaderItem(
                                    activity.getString(R.string.contributors_header)
                                )
                            )
                        }
                    }
                    // add "add some contributors" invite row
                    val ownerId: String? = displaySection.sectionMeta.magazineTarget
                    // Shown to the owner, or to a user who canEdit the magazine target when
                    // contributors may invite others. A null target leaves only the owner case,
                    // and the row can appear even when there is no contributors header.
                    val showInviteRow: Boolean =
                        isMine || (ownerId != null && FlipboardManager.instance.userService.canEdit(
                            ownerId
                        ) && displaySection.sectionMeta.magazineContributorsCanInviteOthers)
                    if (showInviteRow) {
                        items += SectionActionItem(
                            activity.getString(R.string.add_contributors_title),
                            activity.getString(R.string.add_contributors_row_description),
                            R.drawable.ic_add_source,
                            object:() -> Unit {
                                override fun invoke() {
                                    BoardActions.addSources(
                                        activity,
                                        displaySection,
                                        null,
                                        "fast_section_switcher"
                                    )
                                }
                            }
                        )
                    }
                    // contributor rows; the sidebar groups are appended after them
                    items += response.contributors.map { item ->
                        //add profile row item
                        SectionItem(
                            item.authorDisplayName,
                            item.authorDescription
                                ?: item.authorUsername,
                            null,
                            Image(
                                null,
                                ItemUtil.authorImageUrl(
                                    item.authorImage,
                                    item.service
                                )
                            ),
                            null,
                            R.drawable.avatar_default,
                            true,
                            {
                                // The owner's row opens the magazine's profile link and every
                                // other row opens its first section link. A null link makes the
                                // tap do nothing.
                                val link =
                                    if (item.type == "owner")
                                        displaySection.sectionMeta.profileSectionLink
                                    else
                                        item.sectionLinks.firstOrNull()
                                if (link != null) {
                                    ContentDetailLauncher.fromLink(link)
                                        .open(activity, "fast_section_switcher")
                                }
                            },
                            0,
                            0,
                            null)
                    }
                    items
                }.flatMap { items ->
                    displaySection
                        .getSidebarGroupsObservable()
                        .observeInBackground()
                        .map { sections: List<SidebarGroup> ->
                            addSidebarGroups(items, sections)
                            items
                        }
                }
                .observeOnMain()
                .doOnNext { items ->
                    adapter.submit(items)
                    adapter.notifyDataSetChanged()
                }
                .subscribe(SubscriberCallback())

        } else if (displaySection.isFollowable) {
            // An absent follower metric maps to an empty string, so the description is cleared
            // rather than left unset.
            header.setContent(SectionContentGuideHeaderView.HeaderStyle.HIDDEN)
            displaySection
                .getMetric("follower")
                .map { opt ->
                    opt.get()?.let { metric ->
                        ItemUtil.formatMetric(activity, metric)
                    } ?: ""
                }
                .observeOnMain()
                .doOnNext { string ->
                    header.setDescription(string)
                }
                .subscribe(SubscriberCallback())
            // list the subsections of the parent section
            if (parentSection != null && subsections != null) {
                val items = subsections.map { link ->
                    SectionItem(
                        link.title,
                        null,
                        link.subtitle,
                        null,
                        link.image,
                        R.drawable.light_gray_box,
                        false,
                        {
                            // The callback runs before the dismiss, so the receiver handles the
                            // link while the dialog is still showing.
                            onSubsectionSelected?.invoke(link)
                            dialog.dismiss()
                        },
                        0,
                        0,
                        null)
                }
                adapter.submit(items)
                adapter.notifyDataSetChanged()
            }
        } else if (displaySection.isProfile) {
            // Profiles are the only kind that uses the large top header style, with the profile
            // link image.
            val profileSectionLink = displaySection.sectionMeta.profileSectionLink
            header.setContent(
                SectionContentGuideHeaderView.HeaderStyle.LARGE_TOP,
                profileSectionLink?.image)
            displaySection
                .getMetric("follower")
                .map { opt ->
                    val followers = opt.get()?.let { ItemUtil.formatMetric(activity, it) }
                    // With followers F and link description D the text is F + separator + D. A
                    // blank D gives F alone. No metric gives D, or "" when there is no profile
                    // link.
                    val linkDescription = profileSectionLink?.description ?: ""
                    if (followers == null) {
                        linkDescription
                    } else if (!linkDescription.isBlank()) {
                        followers + activity.getString(R.string.attribution_inline_activity_separator) + linkDescription
                    } else {
                        followers
                    }
                }
                .observeOnMain()
                .doOnNext { string ->
                    header.setDescription(string)
                }
                .subscribe(SubscriberCallback())
            // Profiles list only their sidebar groups, as built by addSidebarGroups.
            displaySection.getSidebarGroupsObservable()
                .observeInBackground()
                .map { groups: List<SidebarGroup> ->
                    mutableListOf<SectionListItem>().apply {
                        addSidebarGroups(this, groups)
                    }
                }
                .observeOnMain()
                .doOnNext { items -> adapter.submit(items).also { adapter.notifyDataSetChanged() } }
                .subscribe(SubscriberCallback())
        } else {
            // The byline is built from the profile link's image and title when a profile link
            // exists. Otherwise the header content is hidden.
            displaySection.sectionMeta.profileSectionLink?.let { link ->
                header.setContentImage(
                    SectionContentGuideHeaderView.HeaderStyle.SMALL_INLINE,
                    link.image,
                    format(
                        activity.getString(R.string.toc_magazine_byline),
                        link.title
                    )
                )
            } ?: run {
                header.setContent(
                    SectionContentGuideHeaderView.HeaderStyle.HIDDEN
                )
            }
            // The raw section description is used here with no follower metric; the list below is
            // built from sidebar groups alone.
            header.setDescription(displaySection.sectionInfo.description)
            displaySection.getSidebarGroupsObservable()
                .observeInBackground()
                .map { groups: List<SidebarGroup> ->
                    mutableListOf<SectionListItem>().apply {
                        addSidebarGroups(this, groups)
                    }
                }
                .observeOnMain()
                .doOnNext { items ->
                    adapter.submit(items).also { adapter.notifyDataSetChanged() }
                }
                .subscribe(SubscriberCallback())
        }
    }

    /**
     * Appends to items in place, in group order. Entries that are null or have a null remoteid are
     * dropped, and a group left empty adds nothing, not even its header. Example: G1 with [a, b(no
     * id)] and G2 with [c(no id)] append header G1 and row a only.
     */
    private fun addSidebarGroups(
        items: MutableList<SectionListItem>,
        groups: List<SidebarGroup>,
    ) {
        groups.forEach { group: SidebarGroup ->
            group.items.filter { it?.remoteid != null }.let { filteredItems ->
                if (filteredItems.isNotEmpty()) {
                    // On another user's magazine, a group whose usageType is "magazines" gets its
                    // title wrapped in the magazines-by format. Every other case uses the title as
                    // is.
                    items.add(
                        SectionHeaderItem(
                            if (
                                displaySection.isMagazine &&
                                !displaySection.isMine(FlipboardManager.instance.userService) &&
                                group.usageType == "magazines"
                            ) {
                                format(activity.getString(R.string.magazines_by_format), group.title)
                            } else {
                                group.title
                            }
                        )
                    )
                    // Each row opens its item through FeedItemOpener, which does nothing when the
                    // item has no remoteid.
                    items.addAll(filteredItems.map {
                        SectionItem(
                            it.title,
                            it.description,
                            null,
                            it.image,
                            null,
                            R.drawable.light_gray_box,
                            false,
                            FeedItemOpener(it),
                            0,
                            0,
                            null
                        )
                    })
                }
            }
        }
    }

    /**
     * Rebuilds the whole list from the first board in the response. With no board an empty list is
     * submitted, which clears the rows. Both the first load and every later edit response go
     * through here.
     */
    private fun addSourcesSection(boards: BoardsResponse) {
        val section = boards.results.firstOrNull()
        val boardsList = mutableListOf<SectionListItem>()
        if (section != null) {
            val subsections = section.subsections
            // The add-sources action is always the first row when a board exists, even when the
            // board has no subsections.
            boardsList.add(SectionActionItem(activity.getString(R.string.add_sources_row_title), activity.getString(R.string.add_sources_row_description),
                R.drawable.ic_add_source,
                {
                    // The picker receives a handler for picked items, a predicate that matches
                    // sources the board already holds, and a handler that can push a further sheet
                    // page.
                    val sectionPicker = SectionPicker(
                        activity,
                        SectionSourcesHandler(section),
                        TopicMembershipPredicate(subsections),
                        SectionPickerHandler(section)
                    )
                    val view = sectionPicker.createView()
                    // flipDown=true also expands the sheet fully, so the picker opens at full
                    // height.
                    showFlipper(view, true)
                }
            ))

            // The source header and rows appear only when the board has subsections.
            if (subsections.isNotEmpty()) {
                boardsList.add(SectionHeaderItem(activity.getString(R.string.source_magazines_title)))
                boardsList.addAll(subsections.map { info ->
                    val profile = info.feedType == "profile"
                    // A Section is looked up for each subsection to supply its display name and
                    // image. The image falls back from the section image to its info image, then
                    // to its feed item's available image.
                    val subSection = FlipboardManager.instance.userService.getSectionById(info.remoteid, info.feedType, info.title, info.service,
                        null, false)
                    SectionItem(
                        info.title,
                        subSection.displayName,
                        null,
                        subSection.image
                            ?: subSection.sectionInfo.image
                            ?: subSection.feedItem?.getAvailableImage(),
                        null,
                        if (profile) R.drawable.avatar_default else R.drawable.light_gray_box,
                        profile,
                        {
                            ContentDetailLauncher.from(subSection)
                                .open(activity, "fast_section_switcher")
                        },
                        R.drawable.dismiss,
                        R.attr.buttonReducedContrast,
                        {
                            // The trailing dismiss icon removes this source. It passes the board's
                            // current version, and the response rebuilds the list through
                            // TopicBoardsHandler.
                            editSources(activity,
                                false,
                                info.remoteid,
                                displaySection,
                                section.version,
                                navFrom,
                                TopicBoardsHandler()
                            )
                        }
                    )
                })
            }
        }
        adapter.submit(boardsList)
        adapter.notifyDataSetChanged()
    }

    /**
     * Goes back to the guide page and discards every pushed page. The backward animations are set
     * before the index changes so that this return slides the opposite way to showFlipper.
     */
    private fun clearFlipper() {
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_start)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_end)
        viewFlipper.displayedChild = 0
        // Removes from the end until only child 0, the guide page, is left.
        while (viewFlipper.childCount > 1) {
            viewFlipper.removeViewAt(viewFlipper.childCount - 1)
        }
    }

    /**
     * Appends the view and advances one page. The new view becomes visible only if the page shown
     * was already the last child. A null view is passed straight to addView.
     */
    fun showFlipper(view: View?, flipDown: Boolean = false) {
        viewFlipper.addView(view)
        viewFlipper.setInAnimation(activity, R.anim.slide_in_from_end)
        viewFlipper.setOutAnimation(activity, R.anim.slide_out_to_start)
        viewFlipper.displayedChild = viewFlipper.displayedChild + 1
        if (flipDown) {
            // Only picker pages opened with flipDown expand the sheet; other pushes keep its
            // current state.
            dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }

    /**
     * Sets the flipper as the dialog's content and shows it. The data loads have already started
     * in the constructor, and each call submits a usage event.
     */
    fun show() {
        dialog.setContentView(viewFlipper)
        dialog.setDismissWithAnimation(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()

        UsageTracker.create(UsageEvent.EventCategory.section, UsageEvent.EventAction.tap_fast_section_switcher, displaySection).submit()
    }

    companion object {
        /**
         * isAdding true adds the source and false removes it. A non-cancelable progress dialog
         * stays up while the request runs.
         */
        private fun editSources(activity: FlipboardActivity, isAdding: Boolean, remoteId: String, section: Section, version: Int,
                        navFrom: String, onDone: (BoardsResponse) -> Unit) {
            activity.progressDialogBuilder().setMessage(R.string.editing_magazine_progress_text).setCancelable(false).show()
            // Add and remove both send the board's section id, the source id and the version read
            // from the last response.
            val request = if (isAdding) {
                FlipboardManager.instance.sectionService.getContentGuideApi().addBoardSource(section.sectionId, remoteId, version)
            } else
                FlipboardManager.instance.sectionService.getContentGuideApi().removeBoardSource(section.sectionId, remoteId, version)
            request
                .subscribeOnIo()
                .observeOnMain()
                .doOnNext { boards ->
                    onDone.invoke(boards)

                    // Success reports a count of 1 to trackEdit and failure reports 0. Each then
                    // shows its own toast, and doFinally hides the progress dialog in both cases.
                    BoardActions.trackEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 1)
                    Toaster.showToast(activity, R.string.done_button)
                }
                .doOnError {
                    BoardActions.trackEdit(section, UsageEvent.EventDataType.edit_sources, UsageEvent.MethodEventData.overflow_menu, navFrom, 0)
                    Toaster.showToast(activity, R.string.edit_magazine_error_message)
                }
                .doFinally { activity.hideProgressDialog() }
                .subscribe(SubscriberCallback())
        }
    }

    /**
     * Runs when the picker returns its selection. Only the first picked item is added, and first()
     * throws on an empty list, so at least one item is required.
     */
    private inner class SectionSourcesHandler(val section: TocSection) : (List<SectionPickerItem>) -> Unit {
        override fun invoke(pickedItems: List<SectionPickerItem>) {
            // Returning to the guide page first means the refreshed rows from the response show on
            // the visible page.
            clearFlipper()
            editSources(
                activity,
                true,
                pickedItems.first().remoteId,
                displaySection,
                section.version,
                navFrom,
                SectionPickerBoardsHandler()
            )
        }
    }

    /**
     * Tells the picker which candidates are already sources of the board. It matches remote ids,
     * and an empty subsection list matches nothing.
     */
    private inner class TopicMembershipPredicate(private val subsections: List<TopicInfo>) : (Section) -> Boolean {
        override fun invoke(candidate: Section): Boolean {
            return subsections.any { info -> info.remoteid == candidate.remoteId }
        }
    }

    /**
     * Pushes a SectionPickerSheet page without expanding the sheet. A section picked there is
     * added through SectionPickerSectionHandler.
     */
    private inner class SectionPickerHandler(val section: TocSection) : (SectionPicker) -> Unit {
        override fun invoke(picker: SectionPicker) {
            val sectionPickerSheet = SectionPickerSheet(
                activity,
                null,
                true,
                SectionPickerSectionHandler(section)
            )
            showFlipper(sectionPickerSheet.createView())
        }
    }

    /**
     * Same flow as SectionSourcesHandler, but for one Section picked from the sheet: return to the
     * guide, then add its remote id.
     */
    private inner class SectionPickerSectionHandler(val section: TocSection) : (Section) -> Unit {
        override fun invoke(picked: Section) {
            clearFlipper()
            editSources(
                activity,
                true,
                picked.remoteId,
                displaySection,
                section.version,
                navFrom,
                SectionPickerBoardsHandler()
            )
        }
    }

    /**
     * Rebuilds the source list from the boards returned after an add.
     */
    private inner class SectionPickerBoardsHandler : (BoardsResponse) -> Unit {
        override fun invoke(boards: BoardsResponse) {
            addSourcesSection(boards)
        }
    }

    /**
     * Rebuilds the source list from the boards returned after a removal; it does the same as
     * SectionPickerBoardsHandler.
     */
    private inner class TopicBoardsHandler : (BoardsResponse) -> Unit {
        override fun invoke(boards: BoardsResponse) {
            addSourcesSection(boards)
        }
    }

    /**
     * Opens a sidebar feed item by remote id, feed type, title, service and small image URL. It
     * does nothing when remoteid is null.
     */
    private inner class FeedItemOpener(val item: FeedItem) : () -> Unit {
        override fun invoke() {
            item.remoteid?.let {
                ContentDetailLauncher.create(
                    it,
                    item.feedType,
                    item.title,
                    item.service,
                    item.image?.smallURL
                    ).open(activity,
                    "fast_section_switcher")
            }
        }
    }

    /**
     * Builds the magazine header description from the commentary result, putting the follower
     * metric in front of the section description.
     */
    private inner class CommentaryHandler(val description: String?) :
        (CommentaryResult<FeedItem>) -> Unit {
        override fun invoke(result: CommentaryResult<FeedItem>) {
            // With follower text F and description D the text is F + separator + D. A blank D
            // gives F alone, and no follower metric gives D, which may be null.
            var text = result.profileMetrics?.firstOrNull { metric -> metric.type == "follower" }?.let { metric -> ItemUtil.formatMetric(activity, metric) }
            if (text == null) {
                text = description
            } else if (description != null && !description.isBlank()) {
                text += activity.getString(R.string.attribution_inline_activity_separator) + description
            }

            // post queues the update on the header's UI thread, whichever thread invokes the
            // handler.
            header.post { header.setDescription(text) }
        }
    }

    /**
     * Opens a content guide item the same way FeedItemOpener does, and does nothing when remoteid
     * is null.
     */
    private inner class ContentGuideItemOpener(val item: ContentGuideItem) : () -> Unit {
        override fun invoke() {
            item.remoteid?.let {
                ContentDetailLauncher.create(
                    it,
                    item.feedType,
                    item.title,
                    item.service,
                    item.image?.smallURL
                ).open(activity,
                    "fast_section_switcher")
            }
        }
    }
}
