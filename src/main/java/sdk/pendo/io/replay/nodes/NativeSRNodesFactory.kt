/*
 * Turns an Android View into session-replay DOM element builders by choosing a SnapshotStrategy
 * from the view's class. The constructor registers one strategy per supported widget class.
 * createNodes first drops ignored classes, then findFactory resolves a strategy by climbing
 * superclasses, and that strategy's capture produces the nodes. Both the strategy lookup and the
 * ignore check are memoized per concrete class in concurrent maps, while the registration map is
 * written only during construction.
 */
package sdk.pendo.io.replay.nodes

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Space
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.SwitchCompat
import androidx.constraintlayout.widget.ConstraintHelper
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import sdk.pendo.io.logging.PendoLogger
import sdk.pendo.io.mapper.ChipMapper
import sdk.pendo.io.mapper.CheckBoxSnapshot
import sdk.pendo.io.mapper.EditTextSnapshot
import sdk.pendo.io.mapper.ImageViewSnapshot
import sdk.pendo.io.mapper.MaterialCheckBoxSnapshot
import sdk.pendo.io.mapper.ProgressBarSnapshot
import sdk.pendo.io.mapper.RadioButtonMapper
import sdk.pendo.io.mapper.SeekBarMapper
import sdk.pendo.io.mapper.SnapshotStrategy
import sdk.pendo.io.mapper.SpaceMapper
import sdk.pendo.io.mapper.SwitchCompatMapper
import sdk.pendo.io.mapper.SwitchMapper
import sdk.pendo.io.mapper.TextViewMapper
import sdk.pendo.io.mapper.ViewSnapshot
import sdk.pendo.io.snapshot.DrawerLayoutSnapshot
import sdk.pendo.io.snapshot.SpinnerSnapshot
import sdk.pendo.io.snapshot.TabLayoutSnapshot
import sdk.pendo.io.snapshot.ViewGroupSnapshot
import sdk.pendo.io.snapshot2.DomElementBuilder
import sdk.pendo.io.snapshot2.PrivacyMode
import java.util.concurrent.ConcurrentHashMap

internal class NativeSRNodesFactory {
    /**
     * One shared empty list, returned for every case that yields no nodes, including failures.
     */
    private val emptyNodes = emptyList<DomElementBuilder>()
    private val factories: MutableMap<Class<*>, SnapshotStrategy<out View>> = LinkedHashMap()

    /**
     * Maps each concrete view class to its resolved strategy, so the superclass walk runs once per
     * class.
     */
    private val factoryCache = ConcurrentHashMap<Class<*>, SnapshotStrategy<out View>?>()
    private val ignoredViewClasses = setOf(ConstraintHelper::class.java)
    /**
     * Maps each concrete view class to whether it is assignable to an ignored class.
     */
    private val ignoredCache = ConcurrentHashMap<Class<*>, Boolean>()


    // Register base view snapshots
    init {
        registerFactory(Space::class.java, SpaceMapper())
        registerFactory(ProgressBar::class.java, ProgressBarSnapshot())
        registerFactory(SeekBar::class.java, SeekBarMapper())
        registerFactory(EditText::class.java, EditTextSnapshot())
        registerFactory(RadioButton::class.java, RadioButtonMapper())
        registerFactory(ImageView::class.java, ImageViewSnapshot())
        registerFactory(SwitchCompat::class.java, SwitchCompatMapper())
        registerFactory(AppCompatCheckBox::class.java, CheckBoxSnapshot())
        registerFactory(MaterialCheckBox::class.java, MaterialCheckBoxSnapshot())
        registerFactory(Chip::class.java, ChipMapper())
        registerFactory(TabLayout::class.java, TabLayoutSnapshot())
        registerFactory(Spinner::class.java, SpinnerSnapshot())
        registerFactory(DrawerLayout::class.java, DrawerLayoutSnapshot())
        // ViewGroup is the fallback for containers with no closer entry; for example,
        // ConstraintLayout walks up to ViewGroup and gets ViewGroupSnapshot.
        registerFactory(ViewGroup::class.java, ViewGroupSnapshot())
        // WebView descends from ViewGroup, so this entry stops the walk at WebView and gives it
        // the plain ViewSnapshot instead of the container strategy.
        registerFactory(WebView::class.java, ViewSnapshot())
        registerFactory(Switch::class.java, SwitchMapper())
        registerFactory(TextView::class.java, TextViewMapper())
        // View is the last resort, so any View subclass resolves to at least ViewSnapshot.
        registerFactory(View::class.java, ViewSnapshot())
    }

    // Walks up the class hierarchy to the closest registered factory
    @Suppress("UNCHECKED_CAST")
    private fun findFactory(viewClass: Class<*>): SnapshotStrategy<View>? {
        return factoryCache.getOrPut(viewClass) {
            var currentClass: Class<*>? = viewClass
            var factory: SnapshotStrategy<out View>? = null
            // Each step is an exact-class lookup that follows superclasses only, not interfaces;
            // Button itself is not registered, but its superclass TextView is, so a Button gets
            // TextViewMapper.
            while (factory == null && currentClass != null) {
                factory = factories[currentClass]
                currentClass = currentClass.superclass
            }
            factory
        } as? SnapshotStrategy<View>
    }

    private fun <T : View>registerFactory(viewClass: Class<T>, factory: SnapshotStrategy<T>) {
        factories[viewClass] = factory
    }

    fun createNodes(
        position: Int,
        view: View,
        depth: Int,
        privacyMode: PrivacyMode,
    ): List<DomElementBuilder> {
        return try {
            // Ignored views, such as ConstraintHelper subclasses, produce no nodes and skip the
            // strategy lookup entirely.
            if (isIgnored(view)) {
                return emptyNodes
            }
            val factory = findFactory(view::class.java)
            factory?.capture(position, view, depth, privacyMode) ?: emptyNodes
        } catch (e: Throwable) {
            PendoLogger.v("NativeSRNodesFactory", "Failed to generate SRNode for the ${view::class.java.name} ${e.message}")
            emptyNodes
        }
    }

    private fun isIgnored(view: View): Boolean {
        val viewClass = view::class.java
        return ignoredCache.getOrPut(viewClass) {
            ignoredViewClasses.any { ignoredClass ->
                ignoredClass.isAssignableFrom(viewClass)
            }
        }
    }
}
