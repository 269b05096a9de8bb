/*
 * Builds an accessibility tree from a JSON description of on-screen widgets, one node per JSON
 * object. The constructor reads the required fields, maps the frame through the supplied function
 * and sets flags from the "types" array. For focusable nodes it then builds the children, links
 * each back to its parent and merges their id maps, so findById on a node reaches its focusable
 * descendants. getAccessibilityInfo walks the parent links upward to compose spoken text, using
 * the excluded ids and the includeAncestors flag set beforehand. Two widgets are equal when their
 * source JSON matches.
 */
package com.apple.atve.generic;

import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
final class VirtualWidget {
    /**
     * Set by the parent's constructor; null for the root, which getParentId reports as -2.
     */
    public VirtualWidget parent = null;
    /**
     * Stays -1 unless a "location" object is read, which happens only when the JSON marks the
     * widget inList.
     */
    public int locationIndex = -1;
    /**
     * Comes from the top-level locationCount for lists or from location.count for list members; -1
     * otherwise.
     */
    public int locationCount = -1;
    public final int id;
    public boolean isList = false;
    /**
     * Set true on children of a list after they are built; the constructor's own location parsing
     * uses the JSON inList value instead.
     */
    public boolean inList = false;
    /**
     * Screen rectangle after frameMapper has been applied.
     */
    public final Rect frame;
    public final boolean focusable;
    public String containerLabel = "";
    public Boolean keyboardKey = false;
    private String className = "";
    private boolean interactive = false;
    private String label = "";
    private String value = "";
    private String footerText = "";
    private boolean selected = false;
    private boolean disabled = false;
    /**
     * Off by default; when on, getAccessibilityInfo puts the container labels of ancestors in
     * front.
     */
    private boolean includeAncestors = false;
    /**
     * Holds the result of the latest getChildren call; replaced on every call.
     */
    private VirtualWidget[] children;
    private final JSONObject json;
    /**
     * Maps a Rect to a Rect; passed to every child so the whole tree shares one coordinate
     * mapping.
     */
    private final Function frameMapper;
    /**
     * Id-to-widget map for this node and for descendants reached through focusable parents; empty
     * for a non-focusable node.
     */
    private HashMap widgetsById;
    /**
     * Ancestor ids whose container label is left out of the spoken prefix; compared against boxed
     * int ids.
     */
    private List excludedIds;


    /**
     * Throws JSONException when focusable, id, frame with x, y, w and h, footerText, label, value,
     * containerLabel or inList is missing, since the get calls require them.
     */
    VirtualWidget(JSONObject jsonObject, Function frameMapper) throws JSONException {

        json = jsonObject;
        focusable = jsonObject.getBoolean("focusable");
        id = jsonObject.getInt("id");
        this.frameMapper = frameMapper;
        widgetsById = new HashMap();
        excludedIds = new ArrayList();

        JSONObject frame = jsonObject.getJSONObject("frame");
        int x = frame.getInt("x");
        int y = frame.getInt("y");
        // Width and height may be fractional and are truncated; x=10, y=20, w=100.7, h=50 gives
        // Rect(10, 20, 110, 70) before mapping.
        int width = (int) frame.getDouble("w");
        int height = (int) frame.getDouble("h");
        this.frame = (Rect) frameMapper.apply(new Rect(x, y, x + width, y + height));
        footerText = jsonObject.getString("footerText");
        label = jsonObject.getString("label");
        value = jsonObject.getString("value");
        containerLabel = jsonObject.getString("containerLabel");
        // Local flag read from the JSON and used below to decide whether to read location; it does
        // not set the field of the same name.
        boolean inList = jsonObject.getBoolean("inList");

        try {
            JSONArray types = jsonObject.getJSONArray("types");

            // Button and List exclude each other, with Button checked first; the flags below are
            // independent and can add to either.
            if (hasType("Button", types)) {
                className = Button.class.getName();
                interactive = true;
            } else if (hasType("List", types)) {
                isList = true;
                className = ListView.class.getName();
                // Lists carry their item count at the top level; if this throws, the remaining
                // type checks are skipped.
                locationCount = jsonObject.getInt("locationCount");
            }

            if (hasType("RespondsToUserInteraction", types)) {
                interactive = true;
            }

            if (hasType("Selected", types)) {
                selected = true;
            }

            if (hasType("Disabled", types)) {
                disabled = true;
            }

            if (hasType("KeyboardKey", types)) {
                keyboardKey = true;
            }
        } catch (Exception e) {
            Log.e("VirtualView", "VirtualWidget exception in type " + e.toString());
        }

        // List members read their position from an optional location object, which overrides any
        // locationCount read above.
        if (inList) {
            try {
                JSONObject location = jsonObject.getJSONObject("location");
                locationIndex = location.getInt("index");
                locationCount = location.getInt("count");
            } catch (Exception e) {
                Log.d("VirtualView", "VirtualWidget exception in Location (optional field)." + e.toString());
            }
        }

        // Only focusable widgets build children, so a non-focusable node ends its subtree and has
        // an empty id map.
        if (focusable) {
            widgetsById.put(this.id, this);
            VirtualWidget[] children = this.getChildren();
            for (VirtualWidget child : children) {
                child.setParent(this);
                if (isList) {
                    child.inList = true;
                }
                // Each child has already merged its own descendants, so this one merge pulls in
                // the whole focusable subtree.
                widgetsById.putAll(child.widgetsById);
            }
        }
    }

    /**
     * Scans entries shaped like {"type": name}; an entry that is not an object or lacks type is
     * logged and skipped, so it does not hide a later match.
     */
    private Boolean hasType(String typeString, JSONArray types) {
        for (int index = 0; index < types.length(); index++) {
            try {
                JSONObject type = types.getJSONObject(index);
                if (typeString.equals(type.getString("type"))) {
                    return true;
                }
            } catch (Exception e) {
                Log.d("VirtualView", "Exception " + e);
            }
        }

        return false;
    }

    public TextHolder getAccessibilityInfo() {
        TextHolder textHolder = new TextHolder();

        // Walks from the parent up to the root, putting each label in front, so the outermost
        // comes first: parent "Row" and grandparent "Shelf" give "Shelf Row   " with its extra
        // spaces.
        if (includeAncestors) {
            String prefix = "";

            VirtualWidget ancestor;
            for (ancestor = parent; ancestor != null; ancestor = ancestor.parent) {
                if (!excludedIds.contains(ancestor.id) && ancestor.containerLabel.length() > 0) {
                    prefix = ancestor.containerLabel + " " + prefix + " ";
                }
            }

            textHolder.spoken = prefix;
        }

        if (containerLabel.length() > 0) {
            textHolder.spoken = textHolder.spoken + " " + containerLabel;
        }

        // Adds a space before the label only when some text comes before it.
        if (textHolder.spoken.length() > 0) {
            textHolder.spoken = textHolder.spoken + " " + label;
        } else {
            textHolder.spoken = label;
        }

        // Below API 30 the value is folded into the spoken text; from 30 on it stands alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            textHolder.spoken += " " + value;
        } else {
            textHolder.value = value;
        }

        // Below API 28 the footer is joined to the spoken text with no separator; from 28 on it is
        // returned separately.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            textHolder.spoken = textHolder.spoken + footerText;
        } else {
            textHolder.footer = footerText;
        }

        return textHolder;
    }

    /**
     * Builds new child objects from the JSON on every call, recursing through each child's
     * constructor; only the constructor links the returned children to this parent.
     */
    public VirtualWidget[] getChildren() {
        JSONObject json = null;
        try {
            JSONArray jsonArray = this.json.getJSONArray("children");
            VirtualWidget[] children = new VirtualWidget[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                json = jsonArray.getJSONObject(i);
                children[i] = new VirtualWidget(json, this.frameMapper);
            }
            this.children = children;

        } catch (JSONException e) {
            Log.e("VirtualView", "Could not process child.  Unrecoverable error. Asserting/exiting. Json: " + json);
            e.printStackTrace();
            this.children = new VirtualWidget[0];
        }
        return this.children;
    }

    /**
     * Returns null for ids not in the merged map, including ids under non-focusable nodes.
     */
    public VirtualWidget findById(int id) {
        return (VirtualWidget) widgetsById.get(id);
    }

    public List getAncestorIds() {
        List ancestorIds = new ArrayList();
        VirtualWidget ancestor = this.parent;

        while (ancestor != null) {
            // Inserting at the front puts the root first and the direct parent last.
            ancestorIds.add(0, ancestor.id);
            ancestor = ancestor.parent;
        }

        return ancestorIds;
    }

    public int getParentId() {
        return this.parent == null ? -2 : parent.id;
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        } else if (getClass() != obj.getClass()) {
            return false;
        } else {
            VirtualWidget otherWidget = (VirtualWidget) obj;
            // Equality ignores parent links and runtime flags and compares only the serialized
            // source JSON.
            return json.toString().equals(otherWidget.json.toString());
        }
    }

    public String getClassName() {
        return className;
    }

    /**
     * Rebuilds the child objects through getChildren just to read their focusable flags.
     */
    public boolean hasFocusableChild() {
        VirtualWidget[] children = getChildren();
        for (VirtualWidget child : children) {
            if (child.focusable) {
                return true;
            }
        }

        return false;
    }

    public boolean isEnabled() {
        return !disabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isInteractive() {
        return interactive;
    }

    /**
     * Must be set before getAccessibilityInfo is called to affect its prefix.
     */
    public void setIncludeAncestors(boolean includeAncestors) {
        this.includeAncestors = includeAncestors;
    }

    public void setParent(VirtualWidget parent) {
        this.parent = parent;
    }

    /**
     * Like includeAncestors, takes effect on the next getAccessibilityInfo call.
     */
    public void setExcludedIds(List excludedIds) {
        this.excludedIds = excludedIds;
    }
}
