/*
 * Abstract carrier for one lyrics request. configure or setCoreTrack fills its public fields, and
 * LyricsFletcher reads them, stores the fetched track or lyrics back into them, and then calls
 * execute, which subclasses implement to use the result.
 */
package app.ui;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.ModelTrack;

public abstract class FletchJob {
	public static int instanceCount = 0;
	
	public boolean			refresh, isVideoMode;
	public long				trackId, artistId, collectionId, videoDuration;
	public String	trackTitle, artistName, albumName, originalTitle, originalAlbum, originalArtist;
	public ModelTrack		track;
	public RequestPriority	turkey;
	public String 			artworkUrl, sourceId, label;
	public MXMCoreTrack 	coreTrack;
	public int 				revision;
	public MXMCoreLyrics 	lyrics;
	public long				videoTrackId;
	public boolean 			useCoreTrack;
	
	private int				sequence;
	private boolean			artistInfo;
	
	public FletchJob() {
		// The static counter is incremented without synchronization; from one thread the first job
		// gets sequence 1, the next 2, and so on.
		setSequence(++instanceCount);
	}
	
	public void configure(ModelTrack track, long trackId, long artistId,
			long collectionId, long videoDuration, String trackTitle,
			String artistName, String albumName, String sourceId, String artworkUrl,
			boolean refresh, RequestPriority turkey) {
		
		this.track 			= track;
		this.trackId 		= trackId;
		this.artistId 		= artistId;
		this.collectionId 	= collectionId;
		this.videoDuration 	= videoDuration;
		this.trackTitle 	= trackTitle;
		this.artistName 	= artistName;
		this.albumName 		= albumName;
		this.sourceId		= sourceId;
		this.artworkUrl 	= artworkUrl;
		this.refresh 		= refresh;
		// The original* fields keep the values as passed, because the video fetch in
		// LyricsFletcher overwrites trackTitle, artistName and albumName with the matched names.
		this.originalTitle = trackTitle;
    	this.originalAlbum = albumName;
    	this.originalArtist = artistName;
		
		this.turkey 		= turkey;
		this.revision		= -1;
		
		// revision stays -1 without a track; with one, its core track must be non-null or this
		// throws.
		if(this.track != null)
			this.revision = this.track.getTrack().getExplicit();
		
	}
	
	public void setCoreTrack(MXMCoreTrack coreTrack, RequestPriority turkey) {
		// useCoreTrack makes LyricsFletcher only fetch lyrics for coreTrack, skipping the database
		// lookup.
		this.useCoreTrack = true;
		this.turkey = turkey;
		
		this.coreTrack = coreTrack;
	}
	
    public abstract void execute();
	
	public ModelTrack getTrack() {
		return track;
	}

	public void setTrack(ModelTrack track) {
		this.track = track;
	}

	public boolean isArtistInfo() {
		return artistInfo;
	}

	public void setArtistInfo(boolean artistInfo) {
		this.artistInfo = artistInfo;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public void setLabel(String label){
		this.label = label;
	}

}
