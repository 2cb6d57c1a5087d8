/*
 * Turns lyric text into lines, hands them to registered listeners and, for timed lyrics, moves the
 * current line as playback advances, using a timer thread and the player's progress callbacks. A
 * session token guards publishing: each state change makes a new ScreenToken, and the publishing
 * methods return early unless the current token is the newest. Player events reach the inner
 * PlaybackListener, which setPlayer registers and which starts, pauses, drops or repositions the
 * timer under the controller's lock. Resyncer lets a user retime copies of the parsed lines step
 * by step against the player position, and it reports changes through notifyLineChanged. A static
 * map holds a controller per activity type, and initialize must run before the other methods
 * because it creates the parser, timeline, listener list and progress listener.
 */
package app.ui;

import android.text.TextUtils;

import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class LyricsController {
	/**
	 * Shared by all instances and created lazily by initialize; register puts into it directly, so
	 * some controller must have been initialized first.
	 */
	private static HashMap<PlaybackController.ActivityType, LyricsController> pool;
	private LyricsThread timerThread;
	private LineListener resyncLetter;
	private PlaybackController player;
	/**
	 * Timeline used for position lookups; reset replaces it with an empty one, and startSync and
	 * onResume fill it with the parser's lines.
	 */
	protected LyricsTimeline lines;
	/**
	 * Copy-on-write, so a dispatch loop walks a snapshot and listeners may be added or removed
	 * while callbacks run.
	 */
	private CopyOnWriteArrayList<LyricsLineListener> lyricsLineListeners;
	private PlaybackProgressListener playerListener;
	/**
	 * Counter bumped by every ScreenToken constructor; a token is active only while its guid
	 * equals this value.
	 */
	private int sequence;
	/**
	 * Current session token; dispose sets it to null, which makes isActive report true while every
	 * publishing method returns early.
	 */
	private ScreenToken syncStatus;
	protected LyricsParser processedLyrics;
	private Resyncer resyncer;
	/**
	 * New line object for each publishLine, sent to listeners with the lines; it carries the
	 * status text when one is given.
	 */
	private LyricsLine tickerLine;
	
	/**
	 * With no token (before createToken or after dispose) this counts as active; otherwise it is
	 * active while its token is the newest.
	 */
	public synchronized boolean isActive(){
		if (syncStatus == null){
			return true;
		} else {
			return syncStatus.active();
		}
	}
	
	/**
	 * The ScreenToken constructor increments sequence, so every token handed out earlier turns
	 * inactive at this point.
	 */
	public synchronized ScreenToken createToken(){
		syncStatus = new ScreenToken();
		return syncStatus;
	}
	
	/**
	 * Other methods such as onProgress, reset and dispatchLyrics use these objects without null
	 * checks, so this must run first.
	 */
	public void initialize(){
		playerListener = new PlaybackListener();
		lyricsLineListeners = new CopyOnWriteArrayList<LyricsLineListener>();
		processedLyrics = new LyricsParser();
		lines = new LyricsTimeline();
		if (pool == null){
			pool = new HashMap<PlaybackController.ActivityType, LyricsController>();
		}
		// A new controller starts with an active session, so the first publishLine is shown.
		createToken();
	}

	/**
	 * Starts a new session: lines published from now on are shown; work of older sessions is
	 * dropped.
	 */
	public void refresh(){
		createToken();
	}

	/**
	 * A new track is about to be loaded: the running timer stops and a new session starts.
	 */
	public void showLoading(){
		// Only a running timer is stopped, and the thread object is kept; cancel additionally sets
		// it to null.
		if (timerThread != null && timerThread.isActive()){
			timerThread.stop();
		}
		createToken();
	}

	/**
	 * Drops what is shown (the track is being left): the timer stops, the lines are cleared and
	 * a new session starts, so no late result of the old track is published.
	 */
	public void cancel(){
		if (timerThread != null){
			timerThread.stop();
			timerThread = null;
		}
		// reset dereferences the parser, so it is skipped once dispose has set the parser to null.
		if (processedLyrics != null){
			reset();
		}
		createToken();
	}

	/**
	 * Loads lyrics in a new session: the subtitle body when the lyrics are synced (and there is
	 * one), else the plain lyrics body. duration goes to the parser like publishLine's guid.
	 */
	public void load(String lyricsBody, boolean syncRequired, boolean plain, String subtitleBody, int state, int duration){
		createToken();
		// With syncRequired true but an empty subtitle body, synced is false: the plain lyrics
		// body is passed with syncRequired false and, unless state is 4 or plain is set, ends up
		// in dispatchLyrics.
		boolean synced = syncRequired && !TextUtils.isEmpty(subtitleBody);
		// status is null here, so tickerLine gets no text.
		publishLine(synced ? subtitleBody : lyricsBody, synced, plain, null, state, duration);
	}

	/**
	 * Moves the synced lyrics to this playback position (ms) at once, e.g. while paused.
	 */
	public void seekTo(long position){
		// After dispose the listener is null and nothing happens; otherwise the seek goes through
		// onSeekTo to onProgress, which does nothing while no timer exists.
		if (playerListener != null){
			playerListener.onSeekTo(position);
		}
	}
	
	public final void createResyncer(){
		// The Resyncer copies the lines parsed at this moment; lines loaded later reach it only
		// through clear or stop, which rebuild its copy.
		resyncer = new Resyncer(this);
	}
	
	public final void attachViewResync(PlayerControls view){
		// Only a view that is itself a Resyncer is taken; any other view leaves the current
		// resyncer as it was.
		if (view instanceof Resyncer){
			resyncer = (Resyncer) view;
			resyncer.attach(this, true);
		}
	}

	public void setTranslations(ArrayList<MXMCoreTranslation.TranslationLine> translations){
		if (processedLyrics != null){
			processedLyrics.setTranslations(translations);
		}
	}
	
	public final PlayerControls getResyncer(){
		return resyncer;
	}
	
	public void onProgress(long now){
		// No null check, so this must not be called after dispose.
		playerListener.onProgress(now);
	}
	
	/**
	 * Clears the parser and swaps in an empty timeline; a timer keeps whatever lines it was given.
	 */
	public void reset(){
		processedLyrics.reset();
		lines = new LyricsTimeline();
	}
	
	public void dispose(){
		// Tear-down order: stop the timer, drop listeners, remove this controller from the pool,
		// then detach from the player and clear the fields.
		if (timerThread != null){
			timerThread.stop();
			timerThread = null;
		}
		if (lyricsLineListeners != null){
			lyricsLineListeners.clear();
			lyricsLineListeners = null;
		}
		
		if (pool != null){
			Iterator<PlaybackController.ActivityType> itr = pool.keySet().iterator();
			PlaybackController.ActivityType key;
			LyricsController candidate;
			while (itr.hasNext()){
				key = itr.next();
				candidate = pool.get(key);
				// Breaking right after remove stops the HashMap iterator from advancing over a
				// changed map, which would throw ConcurrentModificationException; only the first
				// key mapped to this controller is removed.
				if (candidate.equals(this)){
					pool.remove(key);
					break;
				}
			}
		}
		
		processedLyrics = null;
		resyncLetter = null;
		resyncer = null;
		if (player != null){
			// The progress listener must be removed while the player is still referenced, or the
			// player would keep calling into this disposed controller.
			player.removeListener(playerListener);
		}
		player = null;
		syncStatus = null;
		playerListener = null;
		tickerLine = null;
	}
	
	public synchronized void publishLine(String input, boolean syncRequired, boolean plain, String status, int state, int guid){
		// Returns when the session ended through dispose (null token) or the token has been
		// replaced.
		if (syncStatus == null || !syncStatus.active()){
			return;
		}
		// A running timer is stopped before anything else, so the previous lyrics stop advancing
		// even when the new input is not timed.
		if (timerThread != null && timerThread.isActive()){
			timerThread.stop();
		}
		
		tickerLine = new LyricsLine();
		// A null, empty or whitespace-only status leaves tickerLine without text.
		if (status != null && !status.trim().equals("")){
			tickerLine.text = status;
		}
		
		// Routing: state 4 re-parses and reports state 4, plain goes to flushPending, untimed text
		// goes to dispatchLyrics, and timed text goes to startSync.
		if (state == 4) {
			dispatchLineChange(input, syncRequired, guid);
		} else if (plain) {
			flushPending();
		} else {
			if (!syncRequired){
				//unsynchronized songs
				dispatchLyrics(input);
			} else {
				startSync(input, state, guid);
			}
		}
	}
	
	
	/**
	 * The parser is reset before parsing so lines of the previous input do not mix in; guid goes
	 * to parse as its second argument.
	 */
	private synchronized void dispatchLineChange(String a, boolean syncRequired, int guid){ 
		if (syncStatus == null || !syncStatus.active() || processedLyrics == null){
			return;
		}
		
		processedLyrics.reset();
		if (syncRequired){
			processedLyrics.parse(a, guid);
		} else {
			processedLyrics.parseText(a, true, false);
		}
		
		for (LyricsLineListener itr: lyricsLineListeners){
			// Listeners receive state 4 with false as the last flag, whereas dispatchLyrics and
			// startSync pass true.
			if (itr != null) itr.onLyricsUpdated(processedLyrics.getLines(), tickerLine, 4, false);
		}
	}
	
	
	private synchronized void flushPending(){
	}
	
	private synchronized void dispatchLyrics(String a){
		if (syncStatus == null || !syncStatus.active()){
			return;
		}
		processedLyrics.reset();
		
		// The parsed list is sent with state 3; the timeline is not touched, so position lookups
		// keep the old lines.
		ArrayList<LyricsLine> ls = processedLyrics.parseText(a, false, true);
		
		for (LyricsLineListener itr: lyricsLineListeners){
			if (itr != null) itr.onLyricsUpdated(ls, tickerLine, 3, true);
		}
	}
	
	private synchronized void startSync(String a, int attrState, int guid){
		if (syncStatus == null || !syncStatus.active()){
			return;
		}
		processedLyrics.reset();
		
		// A false result returns before listeners or the timer are touched, so no timer runs after
		// a failed parse.
		boolean result = processedLyrics.parse(a, guid);
		if (result == false){
			return;
		}
		// The token is checked again after parsing and once more after the player position is
		// read.
		if (syncStatus == null || !syncStatus.active()){
			return;
		}
		
		for (LyricsLineListener itr: lyricsLineListeners){
			// A state of 0 or below is reported as 1: state 0 gives 1, while state 2 stays 2.
			if (itr != null) itr.onLyricsUpdated(processedLyrics.getLines(), tickerLine, attrState>0? attrState: 1, true);
		}
		if (timerThread != null && timerThread.isActive()){
			timerThread.stop();
		}
		
		timerThread = new LyricsThread();
		timerThread.setLines(processedLyrics.getLines());
		// Forwards timer callbacks to notifyLineChanged so every registered listener hears line
		// changes.
		resyncLetter = new LineListener() {
			@Override
			public void onLineChanged(LyricsLine a, LyricsLine nextLine, boolean anim) {
				notifyLineChanged(a, nextLine, anim);
			}
		};
		timerThread.setListener(resyncLetter);
		
		// The timeline gets the same list as the timer, so lookups by position match the timer's
		// lines.
		lines.setLines(processedLyrics.getLines());
		
		// Without a player the timer is built but not started, and no initial line is sent.
		if (player != null){
			long tentativeTime = player.getCurrentPositionMs(); 
			if (syncStatus == null || !syncStatus.active()){
				return;
			} else if (player.isPrepared()){
				timerThread.start(tentativeTime);
			} else {
				if (player.isLoading() && tentativeTime > 0){
					this.timerThread.seekTo(tentativeTime);
				}
			}
			
			// Positions are passed as decimal millisecond strings; when no line matches exactly,
			// the line at or before the position is used.
			LyricsLine line2 = lines.findLineAt(Long.toString(tentativeTime), LyricsTimeline.LyricsTimeUnit.MILLIS);
			if (line2 == null){
				line2 = lines.findLineAtOrBefore(Long.toString(tentativeTime), LyricsTimeline.LyricsTimeUnit.MILLIS);
			}
			
			// When no line is found, both arguments are null and notifyLineChanged sends nothing.
			LyricsLine nextLine = line2!=null? lines.getNextLine(line2.startTime): null;
			resyncLetter.onLineChanged(line2, nextLine, true);
		}
	}
	
	
	public synchronized void addListener(LyricsLineListener a, boolean dispatch){
		// -1 makes addListenerAt derive the state from the parser.
		addListenerAt(a, dispatch, -1);
	}
	
	// attrState -1 picks the state from the parsed lyrics
	public synchronized void addListenerAt(LyricsLineListener a, boolean dispatch, int attrState){
		// Duplicates and null are not stored; after dispose the list is null and nothing is added.
		if (a != null && lyricsLineListeners != null && lyricsLineListeners.contains(a) == false){
			lyricsLineListeners.add(a);
		}
		
		// Nothing is replayed until the parser holds parsed lyrics.
		if (processedLyrics == null || processedLyrics.isParsed() == false) return;
		
		if (attrState != -1){
			a.onLyricsUpdated(processedLyrics.getLines(), tickerLine, attrState, true);
		} else {
			// The derived state is 1 while the parser reports parsing, otherwise 3.
			a.onLyricsUpdated(processedLyrics.getLines(), tickerLine, processedLyrics.isParsing()? 1: 3, true);
		}
		
		// Without dispatch or a player, only the lines are replayed and no current line is sent.
		if (dispatch == false || this.player == null) return;
		
		LyricsLine line = lines.findLineAt(String.valueOf(player.getCurrentPositionMs()), LyricsTimeline.LyricsTimeUnit.MILLIS);
		if (line == null) {
			line = lines.findLineAtOrBefore(String.valueOf(player.getCurrentPositionMs()), LyricsTimeline.LyricsTimeUnit.MILLIS);
		}
		if (line != null) {
			// Only the new listener gets the current line's start time, without animation.
			a.onLineChanged(line.startTime, false);
		}
	}
	
	public synchronized void removeListener(LyricsLineListener a){
		if (lyricsLineListeners != null && lyricsLineListeners.contains(a)){
			lyricsLineListeners.remove(a);
		}
	}
    
	public synchronized void setPlayer(PlaybackController x){
		// Passing null removes the progress listener from the current player; the player field
		// keeps its value.
		if (player != null && x == null){
			player.removeListener(this.playerListener);
		} else {
			// Moving to a different player takes the listener off the old one first, so the old
			// player stops sending progress.
			if (player != null && player != x){
				player.removeListener(this.playerListener);
			}
			player = x;
			if (player != null){
				player.addListener(this.playerListener);
			}
		}
	}
	
	public synchronized void notifyState(int state){
		if (lyricsLineListeners == null) return;
		
		// Only modes 1, 2 and 3 are forwarded; any other value is ignored.
		switch (state){
			case 1:
				for (LyricsLineListener a: lyricsLineListeners){
					a.onModeChanged(1);
				}
				break;
			case 2:
				for (LyricsLineListener a: lyricsLineListeners){
					a.onModeChanged(2);
				}
				break;
			case 3:
				for (LyricsLineListener a: lyricsLineListeners){
					a.onModeChanged(3);
				}
				break;
			default:
				break;
		}
	}
	
	
	public synchronized long getPosition(){
		// -1 signals that no player is attached.
		if (player == null) return -1;
		return player.getCurrentPositionMs();
	}
	
	public LyricsLine getCurrentLine(boolean retainBlankLines){
		// Order of choice: null when nothing is parsed, the first parsed line when the timeline is
		// empty, the first visible line when no player exists, else the line at or before the
		// position.
		if (lines == null || processedLyrics == null || !processedLyrics.isParsed()) {
			return null;
		}
		
		try {
			if (!lines.hasLines()){
				// An empty parsed list throws here, and the catch below turns that into null.
				return processedLyrics.getLines().get(0);
			}
			if (player == null) {
				return lines.getFirstVisibleLine(false);
			}
			LyricsLine line = lines.findLineAt(String.valueOf(player.getCurrentPositionMs()), LyricsTimeline.LyricsTimeUnit.MILLIS);
			if (line == null) {
				line = lines.findLineAtOrBefore(String.valueOf(player.getCurrentPositionMs()), LyricsTimeline.LyricsTimeUnit.MILLIS); 
			}
			// With retainBlankLines false, the "..." placeholder maps to the first visible line
			// and "(end)" to the last; a position with no line throws on line.text and yields null
			// through the catch.
			if (retainBlankLines){
				return line;
			} else if ("...".equals(line.text)) {
				return lines.getFirstVisibleLine(false);
			} else if ("(end)".equals(line.text)) {
				return lines.getLastVisibleLine(false);
			} else {
				return line;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public synchronized long getFirstLineTime() {
		long time=-1;
		
		if (lines == null) return time;
		
		LyricsLine line;
		
		try {
			line = lines.getLineAt(0);
			// The first line's wordStart is returned only when that line is not synced; otherwise,
			// or on any exception, the result stays -1.
			if (line != null && line.isSynced == false){
				time = line.wordStart;
			}
		} catch (Exception e){
			e.printStackTrace();
		}
		return time;
	}

	public synchronized long getCurrentLineStartTime() {
		LyricsLine line;
		long time = -1;
		
		try {
			// 0 when the last line is not the "(end)" marker, -1 only when an exception is caught.
			line = findEndLine();
			if (line != null) {
				time = line.wordStart;
			} else {
				time = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	public synchronized long getCurrentLineEndTime() {
		LyricsLine line;
		long time = -1;
		
		try {
			// Same rules as getCurrentLineStartTime, but reads endTime of the "(end)" line.
			line = findEndLine();
			if (line != null) {
				time = line.endTime;
			} else {
				time = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;
	}

	// returns the last line only when it is the "(end)" marker
	private synchronized LyricsLine findEndLine(){
		LyricsLine last;
		if (lines == null) return null;
		
		try {
			last = lines.getLastLine();
			// A last line with null text throws here and yields null through the catch.
			if (last != null && last.text.equals("(end)")){
				return last;
			} else {
				return null;
			}
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}
	}
	
	public synchronized boolean isFinished() {
		// True without a timer; otherwise this mirrors whether the timer is paused.
		return timerThread==null? true: timerThread.isPaused();
	}
	
	protected void notifyLineChanged(LyricsLine a, LyricsLine nextLine, boolean anim){
		// Each listener gets onLineChanged with the current line's start and onSeek with the next
		// line's start; a null line skips its call.
		if (lyricsLineListeners == null) return;
		
		for (LyricsLineListener itr: lyricsLineListeners){
			if (a != null && itr != null){
				itr.onLineChanged(a.startTime, anim);
    		}
			if (nextLine != null && itr != null){
				itr.onSeek(nextLine.startTime, anim);
			}
    	}
	}
	
	public static LyricsController getController(PlaybackController.ActivityType a){
		// Null until some controller has run initialize.
		if (pool == null) return null;
		else {
			return pool.get(a);
		}
	}
	
	public static void register(PlaybackController.ActivityType a, LyricsController controller){
		// Replaces any controller already registered under that type.
		pool.put(a, controller);
	}
	
	
	/**
	 * The owner is held weakly, so the resyncer does not keep the controller alive; each method
	 * returns quietly once the owner is gone.
	 */
	static class Resyncer implements PlayerControls {
		private WeakReference<LyricsController> owner;
		private LyricsTimeline resyncLines;
		/**
		 * The parser's own list, kept so stepToPreviousLine can restore a line's untouched timing.
		 */
		private ArrayList<LyricsLine> originalLines;
		/**
		 * Copies that retiming edits; resyncLines wraps this same list.
		 */
		private ArrayList<LyricsLine> lineSnapshot;
		private final int initialIndex = 0;
		private int index = 0;
		long savedTime=-1;
		/**
		 * Time of the last accepted step; a second step within the same millisecond is ignored.
		 */
		private long lastStepTime = System.currentTimeMillis();
		
		Resyncer(LyricsController parent){
			attach(parent);
		}
		
		public void attach(LyricsController parent) {
			attach(parent, false);
		}
		
		public void attach(LyricsController parent, boolean copy){
			owner = new WeakReference<LyricsController>(parent);
			
			rebuild(true);
		}


		private void reload() {
			rebuild(false);
		}
		
		// copies the owner's lines; keepTiming carries over the timings of the previous snapshot
		private void rebuild(boolean keepTiming){
			// keepTiming copies timing from the old snapshot index by index up to the shorter
			// length: an old list of 5 and a new list of 3 carry timing into the first 3; reload
			// passes false and drops retimed values.
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return;
			
			LyricsParser mold = ref.processedLyrics;
			ArrayList<LyricsLine> newPtrList = new ArrayList<LyricsLine>();
			if (mold != null){
				originalLines = mold.getLines();
				for (LyricsLine it: originalLines){
					newPtrList.add(it.copy());
				}
			}
			
			if (lineSnapshot != null){
				if (keepTiming){
					for (int i=0; i<lineSnapshot.size() && i<newPtrList.size(); i++){
						newPtrList.get(i).copyTimingFrom(lineSnapshot.get(i));
					}
				}
			}
			
			lineSnapshot = newPtrList;
			resyncLines = new LyricsTimeline();
			resyncLines.setLines(lineSnapshot);
		}

		@Override
		public boolean stepToNextLine() {
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return false;
			
			PlaybackController it = ref.player;
			if (it == null) return false;
			
			try {
				long now = System.currentTimeMillis();
				if (now - lastStepTime > 0){
					// The index stops at the last line, so further steps retime the last line
					// again: with 4 lines, index 3 stays 3.
					if (index < lineSnapshot.size()){
						lastStepTime = now;
						if (index < lineSnapshot.size()-1){
							index++;
						}
						long extendedTime = 0;
						long currentTime = it.getCurrentPositionMs();
						
						if (it.isSeeking()){
							// While seeking, the time is moved back: 5000 becomes 4000, while 400
							// becomes 400 - (10 + 400) = -10.
							extendedTime = currentTime - (currentTime < 1000? 10 + currentTime: 1000);
						} else {
							extendedTime = currentTime;
						}
						resyncLines.setLineTime(index, extendedTime);
						ref.notifyLineChanged(resyncLines.getLineAt(index), resyncLines.getNextLine(index), true);
					}
				}
				// True once the index sits on the last line.
				return index == lineSnapshot.size()-1;
			} catch(Exception e){
				AppLogger.errorWithThrowable("LyricsResyncer", "nextLine() failed", e);
				return false;
			}
		}
		
		@Override
		public int getLineIndex(){
			return index;
		}
	
		@Override
		public boolean stepToPreviousLine() {
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return false;
			
			PlaybackController it = ref.player;
			if (it == null) return false;
			
			try {
				long now = System.currentTimeMillis();
				if (now - lastStepTime > 0){
					lastStepTime = now;
					// The current line gets its parser timing back before moving up, and the
					// player then seeks to the timestamp of the line now selected.
					resyncLines.updateLine(originalLines.get(index));
					if (index > 0){
						index--;
					}
					ref.notifyLineChanged(resyncLines.getLineAt(index), resyncLines.getNextLine(index), true);
					if (it.getPlaybackInfo() != null){
						it.getPlaybackInfo().seekTo(resyncLines.getLineAt(index).timestamp);
					}
				}
				return index == lineSnapshot.size()-1;
			} catch(Exception e){
				AppLogger.errorWithThrowable("LyricsResyncer", "prevLine() failed", e);
				return false;
			}
		}
		
		@Override
		public void clear() {
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return;
			
			try {
				// reload discards every retimed value; the index is not reset here.
				reload();
				
				PlaybackController it = ref.player;
				if (it != null && it.getPlaybackInfo() != null){
					it.getPlaybackInfo().pause();
				}
			} catch (Exception e){
				AppLogger.errorWithThrowable("LyricsResyncer", "cancelResync() failed", e);
			}
		}
		
		@Override
		public void playOrPause(boolean play) {
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return;
			PlaybackController it = ref.player;
			if (it == null) return;

			LyricsMaster link = it.getPlaybackInfo();
			if (link == null) return;
			
			try {
				if (play){
					link.play();
				} else {
					link.pause();
				}
			} catch (Exception e){
				AppLogger.errorWithThrowable("LyricsResyncer", "toggleResyncState() failed", e);
			}
		}
		
		@Override
		public void pauseAndSavePosition() {
			// Pauses and remembers the position for restoreSavedPosition().
			this.playOrPause(false);
			
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return;
			PlaybackController it = ref.player;
			if (it == null) return;
			savedTime = it.getCurrentPositionMs();
		}
		
		@Override
		public void restoreSavedPosition() {
			// Does nothing unless pauseAndSavePosition() recorded a position. savedTime is never cleared, so
			// later calls seek to the same spot.
			if (savedTime < 0) return;
			
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return;
			PlaybackController it = ref.player;
			if (it == null) return;
			
			try {
				it.getPlaybackInfo().seekTo(savedTime);
				ref.notifyLineChanged(resyncLines.getLineAt(index), resyncLines.getNextLine(index), true);
			} catch (Exception e){
				e.printStackTrace();
				return;
			}
			
			// Playback is left paused after the saved position is restored.
			this.playOrPause(false);
		}
	
		@Override
		public String getResyncedLyrics() {
			if (resyncLines != null){
				// Null when no rebuild has run, which happens when the owner was already gone at
				// attach.
				return resyncLines.toJson();
			} else {
				return null;
			}
		}
		
		@Override
		public boolean startsWithPlaceholderLine(){
			// True when the first copied line is the "..." placeholder.
			if (lineSnapshot!=null && !lineSnapshot.isEmpty()){
				return TextUtils.equals(lineSnapshot.get(0).text, "...");
			} else {
				return false;
			}
		}
	
		@Override
		public void setLineTimestamp(int i, long value) {
			// Edits reach only the retiming timeline, never the parser's lines.
			if (resyncLines != null){
				resyncLines.setLineTime(i, value);
			}
		}
		
		@Override
		public void replaceLineText(int position, String str) {
			if (resyncLines != null){
				resyncLines.setLineText(position, str);
			}
		}
		
		@Override
		public void playFromStart() {
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return;
			PlaybackController it = ref.player;
			if (it == null) return;
			LyricsMaster link = it.getPlaybackInfo();
			if (link == null) return;
			
			try {
				// Seek comes before play so playback begins at zero; failures are only printed.
				link.seekTo(0);
				link.play();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		public void stop() {
			// clear already reloads and pauses; afterwards the player is rewound and paused, the
			// index returns to the first line, and listeners are told.
			clear();
			reload();
			
			LyricsController ref = owner==null? null: owner.get();
			if (ref == null) return;
			try {
				PlaybackController it = ref.player;
				if (it != null && it.getPlaybackInfo() != null){
					it.getPlaybackInfo().seekTo(0);
					it.getPlaybackInfo().pause();
				}
				index = initialIndex;
				ref.notifyLineChanged(resyncLines.getLineAt(index), resyncLines.getNextLine(index), true);
			} catch (Exception e){
				e.printStackTrace();
			}
		}
	}
	
	interface LineListener {
		void onLineChanged(LyricsLine ln, LyricsLine nextLine, boolean anim);
	}
	
	/**
	 * These sections lock the enclosing controller, the same lock its synchronized instance
	 * methods use.
	 */
	class PlaybackListener implements PlaybackProgressListener {
		private PlaybackListener() {
		}
		
		@Override
		public void onResume() {
			synchronized (LyricsController.this){
				// Proceeds only when the parser reports both parsed and parsing; any other
				// combination returns without touching the timer.
				if (!processedLyrics.isParsed() || !processedLyrics.isParsing()){
					return;
				}
				long result = player==null? 0: player.getCurrentPositionMs();
				
				// A new timer is built when none exists, or when the current one is not paused and
				// the position is 0 or less; otherwise the current timer restarts at the position,
				// rebuilt first when it has finished.
				if (timerThread == null || (!timerThread.isPaused() && result <= 0)){
					if (timerThread != null && timerThread.isActive()){
						timerThread.stop();
					}
					
					timerThread = new LyricsThread();
					timerThread.setLines(processedLyrics.getLines());
					resyncLetter = new LineListener() {
						@Override
						public void onLineChanged(LyricsLine a, LyricsLine nextLine, boolean anim) {
							notifyLineChanged(a, nextLine, anim);
						}
					};
					timerThread.setListener(resyncLetter);
					
					lines.setLines(processedLyrics.getLines());
					timerThread.start(result);
					
					LyricsLine line2 = lines.findLineAt(Long.toString(result), LyricsTimeline.LyricsTimeUnit.MILLIS);
					LyricsLine nextLine = line2!=null? lines.getNextLine(line2.startTime): null;
					// Only an exact match is sent, without animation; with no match both arguments
					// are null and nothing reaches listeners.
					notifyLineChanged(line2, nextLine, false);
				} else {
					if (timerThread.isFinished()){
						timerThread = new LyricsThread();
						timerThread.setLines(processedLyrics.getLines());
						resyncLetter = new LineListener() {
							@Override
							public void onLineChanged(LyricsLine a, LyricsLine nextLine, boolean anim) {
								notifyLineChanged(a, nextLine, anim);
							}
						};
						timerThread.setListener(resyncLetter);
						
						lines.setLines(processedLyrics.getLines());
					}
					
					timerThread.start(result);
				}
			}
		}
		
		@Override
		public void onPause() {
			synchronized (LyricsController.this){
				// Only an active timer that is not yet paused is paused.
				if (timerThread != null && timerThread.isActive() && !timerThread.isPaused()){
					timerThread.pause();
				}
			}
		}
		
		@Override
		public void onPrepare(){
			synchronized(LyricsController.this){
				// Drops the timer; onProgress then does nothing until onResume builds a new one.
				if (timerThread != null){
					timerThread.stop();
					timerThread = null;
				}
			}
		}
		
		@Override
		public void onProgress(long now) {
			synchronized (LyricsController.this){
				// Without a timer, progress is ignored.
				if (timerThread != null){
					timerThread.seekTo(now);
				} else {
					return;
				}
				
				LyricsLine line2 = lines.findLineAt(Long.toString(now), LyricsTimeline.LyricsTimeUnit.MILLIS);
				if (line2 == null){
					// outside the timed lines: clamp to the last or the first line
					LyricsLine lastLine = lines.getLastLine();
					if (lastLine == null){
						return;
					}
					// With the last line at 180000, now 200000 selects the last line, while an
					// unmatched now of 500 selects the first.
					if (now >= lastLine.timestamp){
						line2 = lines.getLineAt(lines.getLines().size()-1);
					} else {
						line2 = lines.getLineAt(0);
					}
				}
				
				LyricsLine nextLine = lines.getNextLine(line2.startTime);
				
				resyncLetter.onLineChanged(line2, nextLine, true);
			}
		}
		
		@Override
		public void onSeekTo(long now) {
			synchronized (LyricsController.this){
				// Java monitors are reentrant, so onProgress takes the lock this thread already
				// holds without blocking.
				this.onProgress(now);
			}
		}
	}
	
	// only the most recently created token stays active
	public class ScreenToken {
		public int guid;
		
		/**
		 * Three tokens in a row get guids 1, 2 and 3; after the third, only guid 3 equals
		 * sequence.
		 */
		public ScreenToken(){
			sequence++;
			guid = sequence;
		}
		
		public boolean active(){
			return guid == sequence;
		}
	}
}
