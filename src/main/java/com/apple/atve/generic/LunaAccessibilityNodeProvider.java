/*
 * Exposes an accessibility tree of virtual views for a single GL surface view, built from JSON
 * that the native engine passes to updateAXTree. updateAXTree parses that JSON into a
 * VirtualWidget tree. It replaces the cached root and sends a subtree-changed event only when the
 * new tree differs, then brings Android's accessibility focus in line with the engine's focused
 * id. The accessibility service asks createAccessibilityNodeInfo for the host (View.NO_ID) and for
 * each virtual id, and sends actions to performAction. Focus actions move the Android-side focus
 * and tell the engine through Native.virtualViewWasFocused. Click, long-click and focus on four
 * invisible edge nodes become native key input. Two ids record which widget Android and the engine
 * each think is focused, and comparing them stops a focus change from echoing back to where it
 * started. focusWidget, updateMagnify and createAccessibilityNodeInfo read the tree while holding
 * the lock on this.
 */
package com.apple.atve.generic;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;

import androidx.annotation.Keep;

import app.core.LunaApplication;

import gl.LunaGLSurfaceView;

import com.apple.atve.luna.AxVirtualViewInterface;
import com.apple.atve.luna.Native;

import logging.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class LunaAccessibilityNodeProvider extends AccessibilityNodeProvider implements AxVirtualViewInterface
{

    private static final String TAG = "VirtualView";
    private static final String TREE_KEY = "tree";
    private static final String FOCUSED_WIDGET_KEY = "focusedWidget";
    /**
     * Used as the host view's content description: non-empty, but with no printable characters.
     */
    private static final String ZERO_WIDTH_SPACE = "\u200B";
    /**
     * The four D-pad node ids sit just below Integer.MAX_VALUE. createAccessibilityNodeInfo treats
     * any id at or above UP_NODE as a D-pad node, so engine widget ids must stay below
     * Integer.MAX_VALUE - 4.
     */
    private static final int UP_NODE = Integer.MAX_VALUE - 4;
    private static final int DOWN_NODE = Integer.MAX_VALUE - 3;
    private static final int LEFT_NODE = Integer.MAX_VALUE - 2;
    private static final int RIGHT_NODE = Integer.MAX_VALUE - 1;
    /**
     * Provides the screen frame, the edge padding, the off-screen test and the rect fitting
     * applied while parsing.
     */
    private final ScreenHelper m_screenHelper;

    private final LunaGLSurfaceView m_rootView;

    /**
     * Null until the first successful updateAXTree, and replaced only when a newly parsed tree
     * differs from it.
     */
    private VirtualWidget m_currentRootVirtualWidget;

    // The current focus that Android believes exists
    private int m_currentFocusedWidgetAndroid = -1;

    // The current focus that Luna believes exists
    private int m_currentFocusedWidgetLuna = -1;

    /**
     * Set by onResumeOccurred. It lets one focus action on the already-focused id go through once,
     * after which performAction clears it.
     */
    private boolean m_forceRepeatFocusOnNextFocusChange;

    /**
     * Ancestor ids announced with the last widget that entered a new parent. They are used to
     * leave out containers already spoken.
     */
    private List<Integer> m_spokenContainerIds;

    /**
     * Starts at -2 so that the first focused widget counts as entering a new parent, as long as
     * its parent id is not -2.
     */
    private int m_focusParentId = -2;
    private boolean m_magnifyEnabled = false;

    public LunaAccessibilityNodeProvider(Context context, LunaGLSurfaceView rootView)
    {
        Logger.debug(TAG, "LunaAccessibilityNodeProvider");

        m_rootView = rootView;

        // The host's description is set before any tree exists.
        m_rootView.setContentDescription(ZERO_WIDTH_SPACE);
        m_forceRepeatFocusOnNextFocusChange = false;
        m_screenHelper = new ScreenHelper(context);
        m_spokenContainerIds = new ArrayList<>();
    }

    /**
     * Example: focus moves from A (parent 5, ancestors [1,5]) to B (parent 7, ancestors [1,7]).
     * The parent changed, so B includes its ancestors, excludes intersection([1,5],[1,7]) = [1],
     * and [1,7] becomes the spoken list. Moving on to B's sibling C (parent 7) then sets
     * includeAncestors to false.
     */
    private void focusWidget(int widgetId)
    {
        synchronized (this) {
            // Before the engine's first tree there is nothing to focus.
            VirtualWidget widget = null == m_currentRootVirtualWidget ? null : m_currentRootVirtualWidget.findById(widgetId);
            if (widget == null) {
                Logger.warn(TAG, String.format("Attempted to focus a virtual view that no longer existed: %d", widgetId));
                return;
            }
            // The Android-side focus is recorded before the event is sent, so a focus action that
            // the service sends back for this id counts as a repeat in performAction.
            m_currentFocusedWidgetAndroid = widgetId;

            // The ancestors are included only when we enter a new parent
            // (even if the parent is only one item).

            if (m_focusParentId != widget.getParentId()) {
                widget.setIncludeAncestors(true);
                widget.setExcludedIds(intersection(m_spokenContainerIds, widget.getAncestorIds()));

                m_spokenContainerIds = widget.getAncestorIds();
            } else {
                widget.setIncludeAncestors(false);
            }

            m_focusParentId = widget.getParentId();
        }
        Logger.debug(TAG, "Setting current focused widget to " + widgetId);

        // Notify the talkback that this view has been focused by simulating a
        // AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED raised from the
        // m_rootView 
        AccessibilityEvent evt = AccessibilityEvent.obtain(
            AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        // Using the root view plus the virtual id as the source lets the service link the event to
        // the virtual node instead of to the host.
        evt.setSource(m_rootView, widgetId);
        evt.setClassName(View.class.getName());
        evt.setPackageName(m_rootView.getContext().getPackageName());
        sendAccessibilityEvent(evt);
    }

    private AccessibilityNodeInfo getAccessibilityNodeInfo(int virtualWidgetId)
    {
        // Every node is marked visible to the user. Off-screen widgets are filtered out earlier,
        // when children are added, not here.
        AccessibilityNodeInfo info = AccessibilityNodeInfo.obtain(m_rootView, virtualWidgetId);
        info.setVisibleToUser(true);
        return info;
    }

    /**
     * Keeps list1's order and any duplicates it holds, and drops elements that are not in list2.
     */
    private List<Integer> intersection(List<Integer> list1, List<Integer> list2)
    {
        List<Integer> list = new ArrayList<>();

        for (Integer t : list1) {
            if (list2.contains(t)) {
                list.add(t);
            }
        }
        return list;
    }

    /**
     * A subtree change raised on the root tells the service to query the virtual nodes again
     * through createAccessibilityNodeInfo.
     */
    private void invalidateTree()
    {
        Logger.debug(TAG, "invalidateTree");

        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED);
        m_rootView.onInitializeAccessibilityEvent(event);
        event.setContentChangeTypes(AccessibilityEvent.CONTENT_CHANGE_TYPE_SUBTREE);
        sendAccessibilityEvent(event);
    }

    /**
     * The spoken text becomes the content description. The footer becomes the tooltip on API 28
     * and later, and the value becomes the state description on API 30 and later. On older
     * versions a non-empty footer or value is only logged and is not exposed.
     */
    private AccessibilityNodeInfo modifyToLeafNode(AccessibilityNodeInfo info, VirtualWidget widget)
    {
        info.setFocusable(true);

        TextHolder utterance = widget.getAccessibilityInfo();
        Logger.debug(TAG, "leaf node in create virtualWidget.utterance: " + utterance);
        info.setContentDescription(utterance.spoken);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.setTooltipText(utterance.footer);
        } else if (!utterance.footer.equals("")) {
            Logger.warn(TAG, "Footers must be empty and moved to the utterance in earlier versions of Android");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            info.setStateDescription(utterance.value);
        } else if (!utterance.value.equals(""))
        {
            Logger.warn(TAG, "Values must be empty and moved to the utterance in earlier versions of Android");
        }

        // An empty class name keeps the class name the node already has.
        if (widget.getClassName().length() > 0)
            info.setClassName(widget.getClassName());
        info.setClickable(widget.isInteractive());
        info.setSelected(widget.isSelected());
        info.setEnabled(widget.isEnabled());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            info.setTextEntryKey(widget.keyboardKey);
        }

        // collection item info is a talkback helper to keep track of entering and leaving a list
        if (widget.locationIndex >= 0) {
            Logger.debug(TAG, "listIndex " + widget.locationIndex + " listCount " + widget.locationCount);

            // Create collection info
            info.setCollectionItemInfo(
                AccessibilityNodeInfo.CollectionItemInfo.obtain(0, 1,
                    widget.locationIndex, 1, false, widget.isSelected()));
            int parentId = widget.getParentId();
            info.setParent(m_rootView, parentId);
        }
        return info;
    }

    private AccessibilityNodeInfo modifyToListNode(AccessibilityNodeInfo info, VirtualWidget widget)
    {
        // With a count below 1 this returns null and sets no collection info. Its caller ignores
        // the return value and still returns the node.
        if (widget.locationCount < 1) {
            Logger.debug(TAG, "list count is wrong! Great place for a break point.");
            return null;
        }
        // Declares one row with locationCount columns, matching the column indexes set on leaf
        // items. The hierarchical flag comes from inList.
        info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo.obtain(1, widget.locationCount, widget.inList));
        return info;
    }

    private void sendAccessibilityEvent(AccessibilityEvent newEvent)
    {
        // Events go through the parent's requestSendAccessibilityEvent, so the root view must be
        // attached to a parent. The invalidate then redraws the view.
        m_rootView.getParent().requestSendAccessibilityEvent(m_rootView, newEvent);
        m_rootView.invalidate();
    }

    /**
     * Merges through a HashSet: duplicates are removed and the result order is not defined.
     */
    private List<Integer> union(List<Integer> list1, List<Integer> list2)
    {
        Set<Integer> set = new HashSet<>();

        set.addAll(list1);
        set.addAll(list2);

        return new ArrayList<>(set);
    }

    private void updateMagnify(int focusedId)
    {
        // Does nothing unless magnify was enabled through setEnableMagnify.
        if (!m_magnifyEnabled) {
            return;
        }

        String describeUtterance;
        synchronized (this) {
            VirtualWidget widget = m_currentRootVirtualWidget.findById(focusedId);
            if (widget == null) {
                return;
            }

            TextHolder utterance = widget.getAccessibilityInfo();
            // The spoken text and the value are joined with no separator in between.
            describeUtterance = utterance.spoken + utterance.value;
        }

        // The text is sent as a notification-state event instead of a focus event, so the Android
        // focus ids are not touched.
        AccessibilityEvent accessibilityEvent = AccessibilityEvent.obtain();
        accessibilityEvent.setEventType(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        accessibilityEvent.setClassName(getClass().getName());
        Context context = LunaApplication.getInstance().getApplicationContext();
        accessibilityEvent.setPackageName(context.getPackageName());
        accessibilityEvent.getText().add(describeUtterance);
        sendAccessibilityEvent(accessibilityEvent);
    }

    @Override
    public AccessibilityNodeInfo createAccessibilityNodeInfo(int virtualViewId)
    {
        // The whole body runs under the lock, so the tree cannot be swapped halfway through
        // building a node.
        synchronized (this) {
        Logger.debug(TAG, "createAccessibilityNodeInfo virtualViewID: " + virtualViewId);

        AccessibilityNodeInfo info = getAccessibilityNodeInfo(virtualViewId);

        // The host node lists the root's top-level focusable, on-screen children plus the four
        // D-pad nodes. Before the first tree it is returned with no children and no bounds.
        if (virtualViewId == View.NO_ID) {
            if (null != m_currentRootVirtualWidget) {
                for (VirtualWidget child : m_currentRootVirtualWidget.getChildren()) {
                    if (child.focusable && !m_screenHelper.isRectCompletelyOffScreen(child.frame))
                        info.addChild(m_rootView, child.id);
                }

                // Create fake children facing to the Up, Down, Left and Right
                // to emulate D-pad.
                info.addChild(m_rootView, UP_NODE);
                info.addChild(m_rootView, DOWN_NODE);
                info.addChild(m_rootView, LEFT_NODE);
                info.addChild(m_rootView, RIGHT_NODE);

                info.setBoundsInScreen(m_currentRootVirtualWidget.frame);

                // The host we send up does not have interaction, so we don't need to set the
                // clickable or interactive flags.
            }
            return info;
        }

        // The fake D-pad nodes are thin strips along the matching screen edge
        if (virtualViewId >= UP_NODE) {
            Rect addRect = new Rect(m_screenHelper.FRAME_RECT);

            if (virtualViewId == UP_NODE)
                addRect.bottom = ScreenHelper.PADDING;
            else if (virtualViewId == DOWN_NODE)
                addRect.top = addRect.bottom - ScreenHelper.PADDING;
            else if (virtualViewId == LEFT_NODE)
                addRect.right = ScreenHelper.PADDING;
            else if (virtualViewId == RIGHT_NODE)
                addRect.left = addRect.right - ScreenHelper.PADDING;

            info.setBoundsInScreen(addRect);
            info.setFocusable(true);
            info.setEnabled(true);
            return info;
        }

        // Retrieve the VirtualWidget object from our tree, given the id
        VirtualWidget virtualWidget = m_currentRootVirtualWidget.findById(virtualViewId);
        if (virtualWidget == null) {
            Logger.debug(TAG, "Virtual Widget is NULL. This should never happen (but does). virtualViewId is " + virtualViewId);
            return info;
        }

        // Generate nodes for every child of this node we created
        for (VirtualWidget child : virtualWidget.getChildren()) {
            // Only focusable children that are on screen are exposed
            if (child.focusable && !m_screenHelper.isRectCompletelyOffScreen(child.frame)) {
                info.addChild(m_rootView, child.id);
            }
            if (m_screenHelper.isRectCompletelyOffScreen(child.frame)) {
                Logger.debug(TAG, "View off screen, potential problem. Child id: " + child.id);
            }
        }

        info.setBoundsInScreen(virtualWidget.frame);
        info.setEnabled(true);

        // If we are a virtual widget whose subcomponents are not focusable (i.e. nothing is focusable)
        // then we should expose ourselves as a leaf node.
        if (!(virtualWidget.hasFocusableChild())) {
            modifyToLeafNode(info, virtualWidget);
            return info;
        }

        // Reached only when the widget has focusable children; a list gets collection info so the
        // service can follow its items.
        if (virtualWidget.isList) {
            modifyToListNode(info, virtualWidget);
            return info;
        }

        // A container that is not a list is returned with only its bounds, its children and the
        // enabled flag.
        Logger.warn(TAG, "Creating an un-enabled node id: " + virtualViewId);
        return info;
        }
    }

    /**
     * After a resume, the next focus action is passed on even if it targets the widget already
     * focused.
     */
    public void onResumeOccurred()
    {
        m_forceRepeatFocusOnNextFocusChange = true;
    }

    @Override
    public boolean performAction(int virtualViewId, int action, Bundle arguments)
    {
        Logger.debug(TAG, "performAction: virtualViewId: " + virtualViewId + " action: " + action);

        // The lookup only feeds the log below; the action goes ahead even when no widget matches.
        VirtualWidget widget = null == m_currentRootVirtualWidget ? null : m_currentRootVirtualWidget.findById(virtualViewId);
        if (null == widget) {
            Logger.debug(TAG, "Virtual Widgnet is NULL. This should never happen. virtualViewId is " + virtualViewId);
        }

        // Actions on the host go to the real view's default handling.
        if (virtualViewId == View.NO_ID) {
            Logger.debug(TAG, "Returning from performAction since this is a host view");
            return m_rootView.performAccessibilityAction(action, arguments);
        }

        switch (action) {
            case AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS:
                Logger.debug(TAG, "ACTION_ACCESSIBILITY_FOCUS");

                // Each edge node becomes one D-pad press in its direction: key down, then key up.
                // The pair is wrapped in ttsEngineKeyEvent(true) and ttsEngineKeyEvent(false). The
                // method returns true even though the focus stays where it was.
                if (virtualViewId == UP_NODE) {

                    // Emulate DPAD up.
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);
                    Native.ttsEngineKeyEvent(false);

                } else if (virtualViewId == DOWN_NODE) {

                    // Emulate DPAD down.
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);
                    Native.ttsEngineKeyEvent(false);

                } else if (virtualViewId == LEFT_NODE) {

                    // Emulate DPAD left.
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);
                    Native.ttsEngineKeyEvent(false);

                } else if (virtualViewId == RIGHT_NODE) {

                    // Emulate DPAD right.
                    Native.ttsEngineKeyEvent(true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN,
                        KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                    Native.keyInput(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_UP,
                        KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);
                    Native.ttsEngineKeyEvent(false);
                } else if (m_currentFocusedWidgetAndroid == virtualViewId && !m_forceRepeatFocusOnNextFocusChange) {
                    Logger.debug(TAG, String.format("Android told us to focus on %d, but we were already focused on it.", virtualViewId));
                } else {
                    focusWidget(virtualViewId);

                    // A repeated focus is only forced once
                    m_forceRepeatFocusOnNextFocusChange = false;

                    // The engine is told only when its own focus differs from the new one.
                    // Example: updateAXTree sets both sides to 9 and calls focusWidget(9); when
                    // the service then focuses 9, this check is never reached because the repeat
                    // is caught above. If the user moves to 12, the engine still holds 9, so
                    // virtualViewWasFocused(12) is sent.
                    if (m_currentFocusedWidgetLuna != m_currentFocusedWidgetAndroid) {
                        Logger.debug(TAG, "Notifying the app about focused view for id " + virtualViewId);
                        Native.virtualViewWasFocused(virtualViewId);
                    }
                }
                return true;

            case AccessibilityNodeInfo.ACTION_CLICK:
                Logger.debug(TAG, "ACTION_CLICK");

                // Click events are sent as a D-pad center key press.
                Native.ttsEngineKeyEvent(true);
                Native.keyInput(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), true);
                Native.keyInput(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER).getUnicodeChar(), false);
                Native.ttsEngineKeyEvent(false);
                return true;

            case AccessibilityNodeInfo.ACTION_LONG_CLICK:
                Logger.debug(TAG, "ACTION_LONG_CLICK");

                // We need to send a long click event
                Native.talkBackLongpress();
                return true;

            // Any other action is refused by returning false, so the service can handle it itself.
            default:
                Logger.debug(TAG, "Do nothing! virtualViewId: " + virtualViewId + " action: " + action);
                return false;
        }
    }

    /**
     * Clearing the Android-side focus lets the next focus action on any id pass the repeat check.
     */
    public void resetVirtualViewId()
    {
        m_currentFocusedWidgetAndroid = -1;
    }

    public void setEnableMagnify(boolean enabled)
    {
        m_magnifyEnabled = enabled;
    }

    public void updateAXTree(String jsonObject)
    {
        try {
            // The expected shape is an object with a "tree" object and an integer "focusedWidget".
            // A missing key or malformed JSON ends in the catch with only a stack trace. If
            // "focusedWidget" alone is missing, the new root has already been stored.
            JSONObject rootNode = new JSONObject(jsonObject);
            JSONObject tree = rootNode.getJSONObject(TREE_KEY);

            // Parse the tree node-by-node
            VirtualWidget widget = new VirtualWidget(tree, rect -> m_screenHelper.fitToPaddedScreen((Rect) rect));

            // Compare to a cached version of the tree. If they differ,
            // notify accessibility service that the tree updated.
            if ((null == m_currentRootVirtualWidget) || (!m_currentRootVirtualWidget.equals(widget))) {
                // An equal tree keeps the old root object and sends no change event, so the
                // service does not query nodes again on every update.
                m_currentRootVirtualWidget = widget;
                invalidateTree();
            }

            // Read the focused widget id.
            int lunaFocusedWidgetId = rootNode.getInt(FOCUSED_WIDGET_KEY);

            // Runs on every update, even when the focused id has not changed, so magnify announces
            // the current widget's latest text.
            updateMagnify(lunaFocusedWidgetId);

            // Test to see if we need to update our saved focused id for Luna
            if (lunaFocusedWidgetId != m_currentFocusedWidgetLuna) {
                // An id of -1 leaves the stored engine focus as it was, so the engine can send -1
                // without clearing Android's focus.
                if (lunaFocusedWidgetId != -1) {
                    // Store the new focus.
                    m_currentFocusedWidgetLuna = lunaFocusedWidgetId;

                    // Update Android's focus if it isn't equal to Luna's current focus.
                    if (m_currentFocusedWidgetAndroid != m_currentFocusedWidgetLuna) {
                        // Example: the engine and Android were both on 4 and the JSON says 9. The
                        // engine side becomes 9, Android's 4 differs, so focusWidget(9) moves
                        // Android's focus and sends a focus event.
                        focusWidget(lunaFocusedWidgetId);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void updateAccessibilityStatus(boolean status)
    {
        // Passes the flag straight to the surface view; this provider keeps no copy of it.
        m_rootView.setAccessibilityEnabled(status);
    }
}
