package app.ui;

import android.content.Context;

import com.landalor.android.ui.fragment.mymusic.TrackEntry;

import java.io.File;

/**
 * The folders of the device's music, built by FolderService from the media store's tracks:
 * each track goes into the folder of its file. finish() sorts the tree and starts it at the
 * first folder that holds more than one thing (so /storage/emulated/0/... is not shown).
 */
public class FolderTree {

    private final Context context;
    private TreeNode root;

    public FolderTree(Context context, TreeNode root) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.root = root;
    }

    public TreeNode getRoot() {
        return root;
    }

    /** Puts the track into the folder of path, making the folders on the way. */
    public void addEntry(String path, TrackEntry track) {
        if (path == null || track == null) {
            return;
        }
        File parent = new File(path).getParentFile();
        if (parent == null) {
            root.addTrack(track);
            return;
        }
        String[] parts = parent.getAbsolutePath().split(File.separator);
        TreeNode node = root;
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part.isEmpty()) {
                continue;
            }
            sb.append(File.separator).append(part);
            TreeNode child = node.getChild(part);
            if (child == null) {
                child = new TreeNode(part, sb.toString());
                node.addChild(child);
            }
            node = child;
        }
        node.addTrack(track);
    }

    public void finish() {
        root.sort();
        TreeNode node = root;
        while (node.getChildren().size() == 1 && node.getTracks().isEmpty()) {
            node = node.getChildren().get(0);
        }
        if (node != root) {
            TreeNode top = new TreeNode(root.getName(), root.getPath());
            if (node.getTracks().isEmpty()) {
                for (TreeNode child : node.getChildren()) {
                    top.addChild(child);
                }
            } else {
                top.addChild(node);
            }
            root = top;
        }
    }
}
