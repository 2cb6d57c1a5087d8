/*
 * A tree of folders, each holding its child folders and the tracks directly in it. A child records
 * its parent when added with addChild. The counting and id-gathering methods walk the whole
 * subtree recursively. The order getTrackIds returns depends on sort having been called first.
 */
package app.ui;

import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A folder of the device's music: its name, its path, the folders under it and the tracks in it.
 */
public class TreeNode {

    private final String name;
    private final String path;
    private TreeNode parent;
    private final List<TreeNode> children = new ArrayList<>();
    private final List<TrackEntry> tracks = new ArrayList<>();

    public TreeNode(String name, String path) {
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public TreeNode getParent() {
        return parent;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public List<TrackEntry> getTracks() {
        return tracks;
    }

    /** The child folder called name, or null. */
    public TreeNode getChild(String childName) {
        for (TreeNode child : children) {
            // The match is exact and case-sensitive, even though sort compares names ignoring
            // case.
            if (child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    void addChild(TreeNode child) {
        // The parent link is set only here, so a node built by hand keeps a null parent until it
        // is added. Nothing checks for duplicates, so adding the same child twice lists it twice.
        child.parent = this;
        children.add(child);
    }

    void addTrack(TrackEntry track) {
        tracks.add(track);
    }

    /** Tracks in this folder and all folders under it. */
    public int getTrackCount() {
        // The count is this folder's own tracks plus every descendant's, recomputed on each call.
        // For example, 2 tracks here and 3 in a subfolder give 5.
        int count = tracks.size();
        for (TreeNode child : children) {
            count += child.getTrackCount();
        }
        return count;
    }

    /** The ids of the tracks in this folder and under it, folders first in name order. */
    public long[] getTrackIds() {
        List<Long> ids = new ArrayList<>();
        collectIds(ids);
        long[] out = new long[ids.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = ids.get(i);
        }
        return out;
    }

    private void collectIds(List<Long> ids) {
        // Subfolders are walked before this folder's own tracks, so ids are ordered depth-first,
        // with a folder's own tracks after all of its subfolders.
        for (TreeNode child : children) {
            child.collectIds(ids);
        }
        for (TrackEntry track : tracks) {
            ids.add(track.getTrackId());
        }
    }

    void sort() {
        Collections.sort(children, new Comparator<TreeNode>() {
            @Override
            public int compare(TreeNode a, TreeNode b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        Collections.sort(tracks, new Comparator<TrackEntry>() {
            @Override
            public int compare(TrackEntry a, TrackEntry b) {
                // A null title sorts as an empty string, which puts untitled tracks first.
                String ta = a.getTitle() != null ? a.getTitle() : "";
                String tb = b.getTitle() != null ? b.getTitle() : "";
                return ta.compareToIgnoreCase(tb);
            }
        });
        // The sort recurses, so one call on the root orders the whole tree.
        for (TreeNode child : children) {
            child.sort();
        }
    }
}
