package sdk.pendo.io.screendata

import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import sdk.pendo.io.views.ViewTraversal

class ScreenDataHelperSynchronizedScan(
    fragmentsInfoList: ArrayList<FragmentInfo>,
    viewPager: androidx.viewpager.widget.j?,
    recordText: Boolean,
    recordImages: Boolean,
    recordCoords: Boolean,
    ignoreSecurity: Boolean
) : ScreenDataHelper(fragmentsInfoList, viewPager, recordText, recordImages, recordCoords, ignoreSecurity) {

    /**
     * Traverses the view hierarchy, adding touch listeners to visible views
     * and removing non-visible views from the hierarchy.
     * This method is called on the UI thread.
     */
    private suspend fun addTouchListenersToVisibleViewsRemoveNonVisibleViewsWrapper(rootNode: SecurityPrompt) {
        val rootView = rootNode.getView() ?: return
        ViewTraversal.addTouchListener(rootView)
        // A hidden root still gets its listener, but its children are not pruned, and the root is
        // still passed on for data collection.
        if (isHidden(rootView)) return
        addTouchListenersToVisibleViewsRemoveNonVisibleViewsRecursive(rootNode)
    }


    /**
     * A recursive helper method to traverse the view hierarchy,
     * adding touch listeners to visible views and removing non-visible views.
     * Runs on the Main thread as it operates on View properties.
     */
    private suspend fun addTouchListenersToVisibleViewsRemoveNonVisibleViewsRecursive(node: SecurityPrompt) {
        // An explicit iterator lets hidden children be removed while the list is being walked.
        val iterator = node.getChildren().iterator()
        while (iterator.hasNext()) {
            val childNode = iterator.next()
            // A child without a view is skipped here but stays in the tree.
            val view = childNode.getView() ?: continue
            ViewTraversal.addTouchListener(view)
            if (isHidden(view)) {
                iterator.remove()
                continue
            }
            addTouchListenersToVisibleViewsRemoveNonVisibleViewsRecursive(childNode)
        }
    }

    private suspend fun collectDataForVisibleViewsRecursive(
        node: SecurityPrompt,
        viewsRemainsInLayout: MutableSet<View>,
        jsonArray: JSONArray,
        imagesJsonArray: JSONArray,
        processedNodesHashCodes: JSONArray,
        virtualVisitorId: String
    ) {
        val view = node.getView() ?: return

        // Collects the view's own data before its JSON entry is built
        collectViewData(view, imagesJsonArray, processedNodesHashCodes, virtualVisitorId)

        val currentViewJson = JSONObject()

        fillViewJson(view, currentViewJson)

        // Leaf views get no children array and are added to the parent's array straight away.
        if (view !is ViewGroup) {
            addJsonToArray(currentViewJson, jsonArray)
            return
        }

        val currentViewChildrenArray = JSONArray()

        for (childNode in node.getChildren()) {
            val childViewDataArray = newChildrenArray(currentViewJson, currentViewChildrenArray, jsonArray)

            collectDataForVisibleViewsRecursive(
                childNode,
                viewsRemainsInLayout,
                childViewDataArray,
                imagesJsonArray,
                processedNodesHashCodes,
                virtualVisitorId
            )
        }

        // Children are attached only after every child subtree has finished, so the parent's entry
        // is added to its array after its descendants are collected.
        attachChildren(currentViewChildrenArray, currentViewJson)

        addJsonToArray(currentViewJson, jsonArray)
    }

    /**
     * Performs a synchronized screen data scan. This method builds a hierarchical tree
     * of UI elements and then collects their data recursively.
     *
     * The execution of the view hierarchy traversal:
     * 1. Filter and Modify Tree: Removes non-visible views and adds touch listeners to visible ones (on the main thread).
     * 2. Collect Data: Gathers data from the visible views.
     */
    private suspend fun synchronizedScreenDataScan(
        view: View,
        viewsRemainsInLayout: MutableSet<View>,
        jsonArray: JSONArray,
        imagesJsonArray: JSONArray,
        processedNodesHashCodes: JSONArray,
        virtualVisitorId: String
    ) {
        val children = createScanTree(view, viewsRemainsInLayout) ?: return

        // The pruning pass reads and edits views, so it runs on the main thread; the immediate
        // dispatcher skips a re-dispatch when the caller is already there. Collection below then
        // continues in the caller's own context.
        withContext(Dispatchers.Main.immediate) {
            addTouchListenersToVisibleViewsRemoveNonVisibleViewsWrapper(children)
        }

        collectDataForVisibleViewsRecursive(
            children,
            viewsRemainsInLayout,
            jsonArray,
            imagesJsonArray,
            processedNodesHashCodes,
            virtualVisitorId
        )
    }

    /**
     * Builds a hierarchical tree of SecurityPrompt nodes for the view hierarchy,
     * skipping ignored views and views already in [viewsRemainsInLayout].
     */
    private fun createScanTree(view: View?, viewsRemainsInLayout: MutableSet<View>): SecurityPrompt? {

        if (isIgnored(view)) return null

        val children = SecurityPrompt(view!!)

        // Marks the view as visited before its children are walked. A child already in the set is
        // not scanned again, so a view reached twice appears only once per root.
        viewsRemainsInLayout.add(view)

        if (view is ViewGroup && view.childCount > 0) {
            for (childIndex in ViewTraversal.childIndexRange(view)) {
                val childView = view.getChildAt(childIndex)
                if (!viewsRemainsInLayout.contains(childView)) {
                    val childNode = createScanTree(
                        childView,
                        viewsRemainsInLayout
                    )

                    if (childNode != null) {
                        children.addChild(childNode)
                    }
                }
            }
        }

        return children
    }

    /**
     * Iterates over provided views and performs a synchronized scan for each.
     */
    override suspend fun searchForScreenSpecialViewElementsAndTextsForMultipleRoots(
        roots: Set<View>,
        jsonArray: JSONArray,
        imagesJsonArray: JSONArray,
        processedNodesHashCodes: JSONArray,
        virtualVisitorId: String
    ) {
        roots.forEach { view ->
            val viewsRemainsInLayout = mutableSetOf<View>()

            synchronizedScreenDataScan(
                view,
                viewsRemainsInLayout,
                jsonArray,
                imagesJsonArray,
                processedNodesHashCodes,
                virtualVisitorId
            )
        }
    }
}
