/*
 * Adds a selectable TextView to MainActivity and attaches the selection menu module to it by view
 * id, with a registration key and two labels. The test then plays the system's part, calling the
 * view's custom selection callback with a PopupMenu's menu and a fake ActionMode. Clicks show up
 * as onAction events from the module itself. Three things hand the view back to its earlier
 * callback: detach, a new attach to the same view, and destroying the React host.
 */
package expo.modules.cindyselectionmenu

import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import android.widget.TextView
import com.dramerio.appcn.app
import com.dramerio.appcn.call
import com.dramerio.appcn.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CindySelectionMenuTest {
  private val activity by lazy { launch().get() }

  /** The callback the app had before the module's, which may reject the selection mode. */
  private class Previous(val accepts: Boolean = true) : ActionMode.Callback {
    /**
     * The module's callback returns whatever this returns, so a false here stops the selection
     * mode.
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu) = accepts
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem) = false
    override fun onDestroyActionMode(mode: ActionMode) {}
  }

  /** The floating menu's mode, as the system would run it. */
  private class Mode : ActionMode() {
    /**
     * Set by finish, so tests can see that the module closed the mode after a click.
     */
    var finished = false
    override fun finish() { finished = true }
    override fun setTitle(title: CharSequence?) {}
    override fun setTitle(resId: Int) {}
    override fun setSubtitle(subtitle: CharSequence?) {}
    override fun setSubtitle(resId: Int) {}
    override fun setCustomView(view: View?) {}
    override fun invalidate() {}
    override fun getMenu(): Menu? = null
    override fun getTitle(): CharSequence? = null
    override fun getSubtitle(): CharSequence? = null
    override fun getCustomView(): View? = null
    override fun getMenuInflater(): MenuInflater? = null
  }

  /** A selectable text view in MainActivity holding "Hello brave world", "brave" selected from [start] to [end]. */
  private fun textView(previous: ActionMode.Callback? = Previous(), start: Int = 6, end: Int = 11) =
    TextView(activity).apply {
      // A fresh id, because attach finds the view by its id.
      id = View.generateViewId()
      setTextIsSelectable(true)
      text = "Hello brave world"
      // start may be larger than end, which makes a reversed selection.
      Selection.setSelection(text as Spannable, start, end)
      customSelectionActionModeCallback = previous
      activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(this)
    }

  private fun attach(view: TextView, registration: String = "r1", quote: String = "Quote", sideChat: String = "Side chat") =
    call("CindySelectionMenu", "attach", view.id, registration, quote, sideChat)

  /**
   * PopupMenu supplies a real, empty Menu for the callback to fill.
   */
  private fun menu(view: TextView) = PopupMenu(activity, view).menu

  private fun titles(menu: Menu) = (0 until menu.size()).map { menu.getItem(it).title.toString() }

  /**
   * Keeps only events whose source is the module name, not a view.
   */
  private fun actions() = app.reactHost.appContext.events.filter { it.source == "CindySelectionMenu" && it.name == "onAction" }.map { it.body }

  @Test
  fun quoteSendsTheSelectedTextAndDetachRestores() {
    val previous = Previous()
    val view = textView(previous)
    attach(view)
    val menu = menu(view)
    val mode = Mode()
    // Returns the previous callback's true and adds the items in the order Quote, then Side chat.
    assertTrue(view.customSelectionActionModeCallback.onCreateActionMode(mode, menu))
    assertEquals(listOf("Quote", "Side chat"), titles(menu))

    // Clicking Quote returns true, sends the registration, the action and the selected text,
    // finishes the mode and clears the selection, which makes selectionStart -1.
    assertTrue(view.customSelectionActionModeCallback.onActionItemClicked(mode, menu.getItem(0)))
    assertEquals(listOf(mapOf("registration" to "r1", "action" to "quote", "text" to "brave")), actions())
    assertTrue(mode.finished)
    assertEquals(-1, view.selectionStart)

    call("CindySelectionMenu", "detach", "r1")
    // detach puts back the very same callback object, not a copy.
    assertSame(previous, view.customSelectionActionModeCallback)
  }

  @Test
  fun menuRules() {
    val view = textView()
    // An empty quote label leaves that item out, while Side chat stays.
    attach(view, quote = "")
    val menu = menu(view)
    assertTrue(view.customSelectionActionModeCallback.onCreateActionMode(Mode(), menu))
    assertEquals(listOf("Side chat"), titles(menu))

    val rejecting = textView(Previous(accepts = false))
    attach(rejecting, registration = "r2")
    // When the previous callback refuses, the module's callback refuses too.
    assertFalse(rejecting.customSelectionActionModeCallback.onCreateActionMode(Mode(), menu(rejecting)))
  }

  @Test
  fun aReversedSelectionSendsItsTextInOrder() {
    // With start 11 and end 6, the same word is selected backwards.
    val view = textView(start = 11, end = 6)
    attach(view)
    val menu = menu(view)
    view.customSelectionActionModeCallback.onCreateActionMode(Mode(), menu)
    // Item 1 is Side chat. The text is still brave, taken from the lower to the higher index.
    view.customSelectionActionModeCallback.onActionItemClicked(Mode(), menu.getItem(1))
    assertEquals(listOf(mapOf("registration" to "r1", "action" to "side-chat", "text" to "brave")), actions())
  }

  @Test
  fun registrationsAreReplacedAndRestoredOnDestroy() {
    val previous = Previous()
    val view = textView(previous)
    attach(view, registration = "first")
    val first = view.customSelectionActionModeCallback
    val menu = menu(view)
    first.onCreateActionMode(Mode(), menu)
    // A second attach under a new key replaces the first, so clicks on the first callback send
    // nothing.
    attach(view, registration = "second")
    first.onActionItemClicked(Mode(), menu.getItem(0))
    assertEquals(emptyList<Any>(), actions())

    // Destroying the host puts back the view's earlier callback once the main looper runs.
    app.reactHost.destroy()
    shadowOf(Looper.getMainLooper()).idle()
    assertSame(previous, view.customSelectionActionModeCallback)
  }
}
