/*
 * Exercises LunaAccessibilityNodeProvider, which turns the engine's JSON accessibility tree into
 * virtual AccessibilityNodeInfo nodes and sends actions on them back to the engine. setUp feeds
 * TREE through updateAXTree to a provider on a GL view that has a FrameLayout parent. The tests
 * read node attributes, use Trace to check which engine calls each action makes, check collection
 * info for nested lists and check the magnify announcement the parent receives.
 */
package com.apple.atve.generic;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;
import android.widget.FrameLayout;

import gl.LunaGLSurfaceView;

import com.apple.atve.amazon.appletv.MainActivity;
import com.apple.atve.amazon.appletv.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import host.Device;
import support.Host;
import support.Trace;
import support.Waiting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LunaAccessibilityNodeProviderTest {
    /**
     * Virtual view id that, given accessibility focus, makes the engine receive a press and
     * release of key 19, Android's DPAD_UP.
     */
    private static final int UP_NODE = Integer.MAX_VALUE - 4;
    /**
     * Single-quoted JSON: root 1 holds nodes 2, 3 and 4, and focusedWidget is 2. Node 2 has a
     * fractional width of 100.7, a footer, a value and a Button type; node 4 sits at x=5000,
     * outside the 1920-wide root frame.
     */
    private static final String TREE = "{'focusedWidget': 2, 'tree': {'id': 1, 'focusable': true,"
            + " 'frame': {'x': 0, 'y': 0, 'w': 1920, 'h': 1080}, 'footerText': '', 'label': '', 'value': '',"
            + " 'containerLabel': 'Menu', 'inList': false, 'children': ["
            + " {'id': 2, 'focusable': true, 'frame': {'x': 10, 'y': 10, 'w': 100.7, 'h': 50}, 'footerText': 'Hint',"
            + " 'label': 'Play', 'value': 'On', 'containerLabel': '', 'inList': false, 'types': [{'type': 'Button'}], 'children': []},"
            + " {'id': 3, 'focusable': true, 'frame': {'x': 200, 'y': 10, 'w': 100, 'h': 50}, 'footerText': '',"
            + " 'label': 'Info', 'value': '', 'containerLabel': '', 'inList': false, 'children': []},"
            + " {'id': 4, 'focusable': true, 'frame': {'x': 5000, 'y': 10, 'w': 100, 'h': 50}, 'footerText': '',"
            + " 'label': 'Away', 'value': '', 'containerLabel': '', 'inList': false, 'children': []}]}}";

    private LunaAccessibilityNodeProvider provider;
    private LunaGLSurfaceView view;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        view = new LunaGLSurfaceView(context, false);
        // The parent matters: as the magnify test shows, the provider's events go out through the
        // parent's requestSendAccessibilityEvent.
        new FrameLayout(context).addView(view);
        provider = new LunaAccessibilityNodeProvider(context, view);
        provider.updateAXTree(TREE);
    }

    @Test
    public void theScreenReaderReadsTheEnginesTreeThroughMainActivitysGlView() {
        // A spoken-feedback service is listed and the manager enabled before the activity is
        // built, so MainActivity starts with a screen reader present.
        AccessibilityServiceInfo spoken = new AccessibilityServiceInfo();
        spoken.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;
        AccessibilityManager manager = (AccessibilityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        shadowOf(manager).setEnabled(true);
        shadowOf(manager).setEnabledAccessibilityServiceList(List.of(spoken));
        Device.setUp();
        Host.resetMainActivity();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        ViewGroup root = activity.findViewById(R.id.root1);
        // The GL view reaches root1 after setup returns, so the test waits until it is the last
        // child before asking it for its provider.
        Waiting.until(() -> root.getChildAt(root.getChildCount() - 1) instanceof LunaGLSurfaceView);

        AccessibilityNodeProvider asked = root.getChildAt(root.getChildCount() - 1).getAccessibilityNodeProvider();
        ((LunaAccessibilityNodeProvider) asked).updateAXTree(TREE);
        // The host node has six children for a tree whose root has three, so the provider reports
        // nodes beyond the engine's own.
        assertEquals(6, asked.createAccessibilityNodeInfo(View.NO_ID).getChildCount());
        AccessibilityNodeInfo play = asked.createAccessibilityNodeInfo(2);
        // Node 2's fields map as: label into contentDescription, value into stateDescription,
        // footerText into tooltip and the Button type into className.
        assertTrue(play.getContentDescription().toString().contains("Play"));
        assertEquals("On", play.getStateDescription().toString());
        assertEquals("Hint", play.getTooltipText().toString());
        assertEquals(Button.class.getName(), play.getClassName().toString());
        assertTrue(play.isClickable());
        assertTrue(play.isFocusable());
    }

    @Test
    public void actionsOnVirtualViewsReachTheEngine() {
        Trace trace = Trace.start();
        // Focusing UP_NODE sends key 19 down and up; clicking node 2 sends key 23, DPAD_CENTER,
        // down and up.
        assertTrue(provider.performAction(UP_NODE, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertTrue(provider.performAction(2, AccessibilityNodeInfo.ACTION_CLICK, null));
        // Focusing node 2, the tree's focusedWidget, returns true, yet only node 3's focus appears
        // as virtualViewWasFocused below.
        assertTrue(provider.performAction(2, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertTrue(provider.performAction(3, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        // A long click gives one talkBackLongpress; a forward scroll is not handled and returns
        // false.
        assertTrue(provider.performAction(3, AccessibilityNodeInfo.ACTION_LONG_CLICK, null));
        assertFalse(provider.performAction(3, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null));

        assertEquals(List.of("keyInput 19 0 true", "keyInput 19 0 false", "keyInput 23 0 true", "keyInput 23 0 false"),
                trace.calls("keyInput"));
        assertEquals(List.of("virtualViewWasFocused 3"), trace.calls("virtualViewWasFocused"));
        assertEquals(1, trace.calls("talkBackLongpress").size());

        // Before the engine's first tree, the host's actions go to the view and a node finds nothing to focus.
        LunaAccessibilityNodeProvider early = new LunaAccessibilityNodeProvider(RuntimeEnvironment.getApplication(), view);
        assertFalse(early.performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_CLICK, null));
        assertTrue(early.performAction(2, AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null));
        assertEquals(List.of("virtualViewWasFocused 3"), trace.calls("virtualViewWasFocused"));
    }

    @Test
    public void aListInsideAListIsReportedAsNestedButTheOuterOneIsNot() {
        // List item template: the first %d is the node id, the second its index within a two-item
        // list.
        String item = "{'id': %d, 'focusable': true, 'frame': {'x': 10, 'y': 10, 'w': 100, 'h': 50}, 'footerText': '',"
                + " 'label': 'Item', 'value': '', 'containerLabel': '', 'inList': true, 'location': {'index': %d, 'count': 2}, 'children': []}";
        // Outer list 10 is not inList and holds inner list 11, which is inList and holds items 12
        // and 13.
        provider.updateAXTree("{'focusedWidget': 12, 'tree': {'id': 10, 'focusable': true, 'types': [{'type': 'List'}], 'locationCount': 1,"
                + " 'frame': {'x': 0, 'y': 0, 'w': 1920, 'h': 1080}, 'footerText': '', 'label': '', 'value': '', 'containerLabel': '',"
                + " 'inList': false, 'children': [{'id': 11, 'focusable': true, 'types': [{'type': 'List'}], 'locationCount': 2,"
                + " 'frame': {'x': 0, 'y': 0, 'w': 1920, 'h': 100}, 'footerText': '', 'label': '', 'value': '', 'containerLabel': 'Row',"
                + " 'inList': true, 'location': {'index': 0, 'count': 1}, 'children': ["
                + String.format(item, 12, 0) + ", " + String.format(item, 13, 1) + "]}]}}");

        // Only the list that itself sits inside a list reports a hierarchical CollectionInfo.
        assertFalse(provider.createAccessibilityNodeInfo(10).getCollectionInfo().isHierarchical());
        assertTrue(provider.createAccessibilityNodeInfo(11).getCollectionInfo().isHierarchical());
    }

    @Test
    public void magnifyAnnouncesTheFocusedWidgetOnlyWhenEnabled() {
        List<AccessibilityEvent> sent = new ArrayList<>();
        Context context = RuntimeEnvironment.getApplication();
        view = new LunaGLSurfaceView(context, false);
        // This parent records every event its child asks to send, which is how the test sees the
        // provider's announcements.
        new FrameLayout(context) {
            @Override
            public boolean requestSendAccessibilityEvent(View child, AccessibilityEvent event) {
                sent.add(event);
                return true;
            }
        }.addView(view);
        provider = new LunaAccessibilityNodeProvider(context, view);

        provider.updateAXTree(TREE);
        // With magnify off, a tree update sends no TYPE_NOTIFICATION_STATE_CHANGED event.
        assertTrue(sent.stream().noneMatch(e -> e.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED));

        provider.setEnableMagnify(true);
        provider.updateAXTree(TREE);
        AccessibilityEvent magnify = sent.get(sent.size() - 1);
        assertEquals(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED, magnify.getEventType());
        // The announcement joins focused node 2's label and value with nothing between them: Play
        // and On give PlayOn.
        assertTrue(magnify.getText().toString(), magnify.getText().get(0).toString().contains("PlayOn"));
    }
}
