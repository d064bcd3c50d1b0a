/*
 * Drives the car add and edit form end to end, using LaidOutHarness's layout-aware tap, enter and
 * await so the lazy form composes the items it acts on. Each test signs in and opens Car
 * Inventory. It then opens the form by writing the app's remembered editing-car and form-open
 * states directly, which appStates finds by reflection in the composition's slot table. Results
 * are checked against the test server's database, read under its lock through db. requestsDuring
 * copies the server's printed request lines so a test can show that nothing was sent.
 */
package com.dalnevik.admin

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream

/** The add / edit car form and car features, opened as + ADD and EDIT open them. */
class CarFormTest : LaidOutHarness() {
    @Test
    fun newCarSavedAsDraftWithItsDraftFeature() {
        // Passing null opens the form as + ADD does, with no car being edited.
        openForm(null)
        // Counting before the save lets the wait below detect exactly one new row.
        val before = db { cars.size }
        choose("Brand *", "Toyota")
        choose("Model *", "Fortuner")
        enter("Variant *", "2.8 Legender")
        // Index 4 of the form's lazy list brings the Features & Comfort header into the
        // composition so it can be tapped.
        scrollList(4)
        tap("Features & Comfort")
        enter("Enter feature name", "Tow bar")
        tap("+ ADD FEATURE")
        tap("SAVE DRAFT")
        // The save completes asynchronously, so this polls the database instead of checking it
        // once.
        waitUntil { db { cars.size } == before + 1 }
        // Copying through toString gives a snapshot that the assertions can read outside the lock.
        val car = db { JSONObject(cars.last().toString()) }
        assertEquals("Toyota", car.getString("brand"))
        assertEquals("Fortuner", car.getString("model"))
        assertEquals("2.8 Legender", car.getString("variant"))
        assertEquals("draft", car.getString("publish_status"))
        // The draft feature follows once the car exists, and the form closes back to the list.
        waitUntil { db { cars.last().getJSONArray("custom_features").toString() }.contains("Tow bar") }
        waitUntil { !shows("SAVE DRAFT") }
        // formState is the isCarFormOpen slot, so false means the form has closed.
        assertFalse(formState().value as Boolean)
    }

    @Test
    fun publishWithRequiredFieldEmptyMarksItAndSendsNothing() {
        // Car 1's stored colour is White, which is checked as unchanged at the end.
        openForm(1)
        scrollList(1)
        tap("Specifications")
        // Clearing the colour makes the required check fail; the second tap collapses
        // Specifications again and scrolling to 0 hides it.
        enter("Colour *", "")
        tap("Specifications")
        scrollList(0)
        // The label is hidden now, so seeing the error later shows that publishing reopened the
        // section.
        assertFalse(shows("Colour *"))
        // The 500 ms idle inside the block gives any late request time to be printed before
        // capture ends.
        val requests = requestsDuring {
            tap("PUBLISH")
            // The collapsed section opens again to show the marked field.
            await("Colour is required to publish.")
            idle(500)
        }
        // Passing the captured lines as the message prints them if the check fails; no "/update/"
        // line means the update call never ran.
        assertTrue(requests.toString(), requests.none { it.contains("/update/") })
        assertEquals("White", db { find("cars", 1)!!.getString("colour") })
    }

    @Test
    fun editedFieldIsSaved() {
        openForm(1)
        enter("Variant *", "2.8 ZX")
        tap("SAVE DRAFT")
        // The edit is only known to be saved once the server's row changes.
        waitUntil { db { find("cars", 1)!!.getString("variant") } == "2.8 ZX" }
        // The form closes after a successful save.
        waitUntil { !shows("SAVE DRAFT") }
    }

    @Test
    fun savedCarTakesStandardAndCustomFeaturesAndRefusesDuplicate() {
        openForm(1)
        scrollList(4)
        tap("Features & Comfort")
        await("Standard Features")
        // Tapping toggles the standard feature, which is stored in lower case, as the assertion
        // below shows.
        tap("Sunroof")
        enter("Additional feature name", "Tow bar")
        tap("+ ADD ADDITIONAL FEATURE")
        // This is refused even though it is entered in lower case: the final list holds a single
        // "Roof rails", so the duplicate check ignores case.
        enter("Additional feature name", "roof rails")
        tap("+ ADD ADDITIONAL FEATURE")
        await("This feature already exists.")
        tap("SAVE FEATURES")
        await("Features saved successfully.")
        val car = db { JSONObject(find("cars", 1)!!.toString()) }
        assertTrue(car.getJSONArray("standard_features").toString().contains("sunroof"))
        val custom = car.getJSONArray("custom_features")
        // The custom list must be exactly these two names in this order, with no second roof rails
        // entry.
        assertEquals(listOf("Roof rails", "Tow bar"), (0 until custom.length()).map { custom.getJSONObject(it).getString("name") })
    }

    /**
     * Runs block while holding server.db's monitor, the same lock the other helpers take to read
     * it.
     */
    private fun <T> db(block: standin.Db.() -> T): T = synchronized(server.db) { server.db.block() }

    /** Signs in, opens the car inventory and then the form as + ADD (carId null) or EDIT would. */
    private fun openForm(carId: Long?) {
        launchPastIntro()
        signIn()
        waitFor("Home")
        unlock()
        tap("Cars")
        tap("Car Inventory")
        // The car id is set before the open flag, so the form's first composition already sees
        // which car it edits, or null for a new one.
        editingState().value = carId
        formState().value = true
        await("Vehicle Details")
    }

    /**
     * The app's remembered states in declaration order, read from the composition (one group per
     * remember): those of DalneVikAdminApp hold exactly one MutableIntState (unifiedNotificationUnread),
     * followed by unifiedNotificationLoading, -Busy, -Error, selectedCarId, editingCarId, isCarFormOpen.
     */
    @Suppress("UNCHECKED_CAST")
    private fun appStates(): Pair<List<MutableState<Any?>>, Int> {
        // The first AbstractComposeView under the decor view holds the app's composition.
        val view = findView(activity.window.decorView) { it is AbstractComposeView } as AbstractComposeView
        // Walks up the class chain because the private field may be declared on a superclass; the
        // !! fails the test if the field is null.
        fun field(target: Any, name: String): Any {
            var type: Class<*>? = target.javaClass
            while (type != null) {
                type.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it.get(target)!! }
                type = type.superclass
            }
            error("No $name in ${target.javaClass}")
        }
        // Follows the private fields composition, original and slotTable to reach the slot table
        // as CompositionData.
        val table = field(field(field(view, "composition"), "original"), "slotTable") as CompositionData
        fun search(groups: Iterable<CompositionGroup>): List<MutableState<Any?>>? {
            for (group in groups) {
                // Each remember gets its own child group, so the MutableState values in the child
                // groups' data give the states in declaration order.
                val states = group.compositionGroups.flatMap { it.data.filterIsInstance<MutableState<Any?>>() }
                // The app's group is recognised by having more than 25 states and exactly one
                // MutableIntState; the search is depth-first and returns the first match.
                if (states.size > 25 && states.count { it is MutableIntState } == 1) return states
                search(group.compositionGroups)?.let { return it }
            }
            return null
        }
        val states = checkNotNull(search(table.compositionGroups)) { "app states not found" }
        // The MutableIntState's index anchors the fixed offsets used below.
        return states to states.indexOfFirst { it is MutableIntState }
    }

    /**
     * The offset is +5 because after unread come Loading +1, Busy +2, Error +3 and selectedCarId
     * +4, then editingCarId; the check stops a wrong slot from being written.
     */
    private fun editingState() = appStates().let { (states, unread) -> states[unread + 5] }
        .also { check(it.value == null || it.value is Long) }

    /**
     * isCarFormOpen is at +6, and a non-Boolean value means the offsets are off.
     */
    private fun formState() = appStates().let { (states, unread) -> states[unread + 6] }
        .also { check(it.value is Boolean) }

    /** Opens the choice field labelled label (the clickable box after its label) and picks option. */
    private fun choose(label: String, option: String) {
        layout()
        // The last node whose text exactly matches label is taken, so a label repeated earlier in
        // the tree is not picked.
        val labelNode = nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true }
        val siblings = labelNode.parent!!.children
        // The box is the first clickable sibling after the label under the same parent.
        val box = siblings.drop(siblings.indexOfFirst { it.id == labelNode.id } + 1)
            .first { it.config.getOrNull(SemanticsActions.OnClick) != null }
        // The click action is invoked directly, then the test waits for the option to appear
        // before tapping it.
        box.config[SemanticsActions.OnClick].action!!.invoke()
        await(option)
        tap(option)
    }

    private fun scrollList(index: Int) {
        layout()
        // The form's list is taken to be the first node that supports ScrollToIndex; laying out
        // before and after lets the target items compose.
        val list: SemanticsNode = nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }
        list.config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        layout()
    }

    /** The stand-in's request lines printed while block runs. */
    private fun requestsDuring(block: () -> Unit): List<String> {
        val original = System.out
        val captured = ByteArrayOutputStream()
        // Each byte goes to the real stdout and to the buffer; the buffer is locked because server
        // threads may print while the test thread reads.
        System.setOut(PrintStream(object : OutputStream() {
            override fun write(b: Int) {
                original.write(b)
                synchronized(captured) { captured.write(b) }
            }
        }, true))
        try {
            block()
        } finally {
            // stdout is restored even if block throws, so later tests print normally.
            System.setOut(original)
        }
        // Only lines with the server's request prefix are kept.
        return synchronized(captured) { captured.toString() }.lines().filter { it.startsWith("[stand-in]") }
    }
}
