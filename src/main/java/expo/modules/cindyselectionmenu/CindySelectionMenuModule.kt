/*
 * Adds two extra entries to a native TextView's text-selection menu and reports a chosen entry,
 * with the selected text, as an "onAction" event. attach wraps whatever selection callback the
 * view already had, so that callback still runs and keeps its own items, and stores the wrapper
 * under a registration key. detach and module teardown put the earlier callback back, but only
 * while the wrapper is still the installed one. attach and detach run on the main queue and
 * teardown posts to the main looper, keeping view and map access on the UI thread.
 */
package expo.modules.cindyselectionmenu

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import kotlin.math.max
import kotlin.math.min

class CindySelectionMenuModule : Module() {
  /**
   * The view is held weakly so a registration does not keep a destroyed view alive; previous is
   * what restore reinstates.
   */
  private data class Binding(
    val view: WeakReference<TextView>,
    val previous: ActionMode.Callback?,
    val callback: ActionMode.Callback
  )

  private val bindings = mutableMapOf<String, Binding>()

  override fun definition() = ModuleDefinition {
    Name("CindySelectionMenu")
    Events("onAction")

    AsyncFunction("attach") { viewId: Int, registration: String, quoteTitle: String, sideChatTitle: String ->
      val textView = appContext.findView<View>(viewId) as? TextView ?: return@AsyncFunction
      // Restoring first means previous below captures the view's earlier callback, not a stale
      // wrapper from this registration.
      detach(registration)
      // A text view keeps at most one registration; drop any earlier one bound to it.
      bindings.filterValues { it.view.get() === textView }.keys.toList().forEach(::detach)

      val previous = textView.customSelectionActionModeCallback
      // Ids generated per attach let onActionItemClicked tell this wrapper's two items apart from
      // the earlier callback's items.
      val quoteId = View.generateViewId()
      val sideChatId = View.generateViewId()
      val callback = object : ActionMode.Callback2() {
        private fun addActions(menu: Menu) {
          // An empty title skips that item, and the findItem check keeps repeated prepare calls
          // from adding duplicates.
          if (quoteTitle.isNotEmpty() && menu.findItem(quoteId) == null) {
            menu.add(Menu.NONE, quoteId, Menu.NONE, quoteTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
          }
          if (sideChatTitle.isNotEmpty() && menu.findItem(sideChatId) == null) {
            menu.add(Menu.NONE, sideChatId, Menu.NONE + 1, sideChatTitle).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
          }
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
          // If the earlier callback refuses the mode, no menu appears; with no earlier callback
          // the mode always starts.
          if (previous?.onCreateActionMode(mode, menu) == false) return false
          addActions(menu)
          return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
          val previousHandled = previous?.onPrepareActionMode(mode, menu) ?: false
          addActions(menu)
          // Only the earlier callback's answer is passed on, since addActions adds nothing once
          // create has placed the items.
          return previousHandled
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
          val action = when (item.itemId) {
            quoteId -> "quote"
            sideChatId -> "side-chat"
            else -> return previous?.onActionItemClicked(mode, item) ?: false
          }
          val text = textView.text
          // min and max handle a selection dragged backwards, e.g. start 8 and end 3 become 3..8.
          val start = min(textView.selectionStart, textView.selectionEnd)
          val end = max(textView.selectionStart, textView.selectionEnd)
          // The identity check drops clicks from a wrapper detached or replaced while its menu was
          // open; an empty selection such as 5..5 sends nothing.
          if (bindings[registration]?.callback === this && start >= 0 && end > start && end <= text.length) {
            sendEvent("onAction", mapOf(
              "registration" to registration,
              "action" to action,
              "text" to text.subSequence(start, end).toString()
            ))
          }
          // The mode closes and the selection clears even when no event was sent.
          mode.finish()
          if (text is Spannable) Selection.removeSelection(text)
          return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
          previous?.onDestroyActionMode(mode)
        }

        override fun onGetContentRect(mode: ActionMode, view: View, outRect: Rect) {
          val calloutCallback = previous as? ActionMode.Callback2
          if (calloutCallback != null) calloutCallback.onGetContentRect(mode, view, outRect)
          else super.onGetContentRect(mode, view, outRect)
        }
      }

      bindings[registration] = Binding(WeakReference(textView), previous, callback)
      textView.customSelectionActionModeCallback = callback
    }
    .runOnQueue(Queues.MAIN)

    AsyncFunction("detach") { registration: String ->
      detach(registration)
    }
    .runOnQueue(Queues.MAIN)

    OnDestroy {
      Handler(Looper.getMainLooper()).post {
        bindings.values.toList().forEach(::restore)
        bindings.clear()
      }
    }
  }

  private fun detach(registration: String) {
    bindings.remove(registration)?.let(::restore)
  }

  private fun restore(binding: Binding) {
    val view = binding.view.get() ?: return
    // A callback installed by other code after this wrapper is left in place.
    if (view.customSelectionActionModeCallback === binding.callback) {
      view.customSelectionActionModeCallback = binding.previous
    }
  }
}
