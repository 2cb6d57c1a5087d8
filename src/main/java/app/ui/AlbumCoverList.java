package app.ui;

import com.landalor.android.model.MXMCoreAlbumCoverArt;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Class extending {@link SortableArrayList} of {@link MXMCoreAlbumCoverArt}
 * to check if a newly added album element has a duplicate.
 * The duplicate check will use the backed {@link HashMap} which will use
 * the identical property of the {@link String} object being added as key
 */
public class AlbumCoverList extends SortableArrayList<MXMCoreAlbumCoverArt> {

    /**
     * Whether or not duplicate elements should be checked by album name or by covert.art_id
     */
    private boolean keyByName = false;

    /**
     * Holds both search keys and cover urls, so an album counts as a duplicate if either one
     * matches an earlier album.
     */
    HashMap<String, Boolean> seenKeys = new HashMap<String, Boolean>();

    public AlbumCoverList(boolean keyByName){
        this.keyByName = keyByName;
    }

    @Override
    /**
     * Before the super method is called, we check if the album key is already contained
     * in the seen keys. We also check for the album's cover art url
     * to try to prevent duplicates coming from different editions which have the same name
     */
    public void addSorted(MXMCoreAlbumCoverArt e) {
        // Duplicates are dropped silently. Keys are recorded only after the album has been
        // inserted.
        if(isDuplicate(e)){
            return;
        } else {
            super.addSorted(e);
            //Store the possible 'keys'
            markSeen(e);
        }
    }

    private boolean isDuplicate(MXMCoreAlbumCoverArt e){
        final String albumKey = e.getSearchKey(keyByName);
        boolean seenByName = seenKeys.containsKey(albumKey);
        // The cover url counts here only when hasCoverUrl is true, while markSeen stores any
        // non-null url.
        boolean seenByCoverUrl = e.hasCoverUrl() && seenKeys.containsKey(e.getCoverUrl());
        return (seenByName || seenByCoverUrl);
    }

    private void markSeen(MXMCoreAlbumCoverArt e){
        final String albumKey = e.getSearchKey(keyByName);
        //Store the key in the seen map
        seenKeys.put(albumKey, true);
        //..and using the cover art url
        if(e.getCoverUrl() != null)
            seenKeys.put(e.getCoverUrl(), true);
    }

    @Override
    public void addAll(List<MXMCoreAlbumCoverArt> list){
        //We need to wait to add all elements before sorting again
        boolean added = false;
        // Elements are appended unsorted and marked seen one at a time, so duplicates within the
        // same list are dropped too. One sort follows, instead of one per insert.
        for(MXMCoreAlbumCoverArt e : list){
            if(!isDuplicate(e)) {
                super.add(e);
                markSeen(e);
                added = true;
            }
        }
        //Only sort the array if at least one element has been added
        if(added) {
            try {
                // A comparison failure is printed and not rethrown.
                Collections.sort(this);
            } catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }
    @Override
    public void clear(){
        seenKeys.clear();
        seenKeys = new HashMap<String, Boolean>();
        super.clear();
    }

}
