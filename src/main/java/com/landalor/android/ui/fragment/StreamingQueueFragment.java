/*
 * Shows the streaming playback queue in a reorderable list fed by a remote playback service. The
 * service arrives through PlaybackConnection, which the host activity is given in onStart and
 * takes back in onStop, alongside a broadcast receiver for queue and metadata changes. Both paths
 * end in updateQueue, which either rebuilds QueueAdapter from the service queue or just redraws
 * it. Moves and removals reported by ReorderController come back through the QueueAdapter
 * callbacks to moveItem and removeItem, which edit the service queue and may set pendingRefresh so
 * that one metadata broadcast is ignored. Long presses and row menu buttons open a popup menu
 * whose entries use ids offset from menuIdBase.
 */
package com.landalor.android.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.streaming.model.StreamingTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.List;

import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.AppLogger;
import app.ui.IMediaPlaybackService;
import app.ui.MxmActivity;
import app.ui.ReorderController;
import app.ui.ReorderItemView;
import app.ui.SpotifyHelper;
import app.ui.TypefaceHelper;

public class StreamingQueueFragment extends MXMFragment {

	protected ReorderController trackList;
	protected QueueAdapter adapter;

	/**
	 * The base is the hash of the class name. Entries get base+4 and base+21, and
	 * onOptionsItemSelected only compares them for equality, so wrapping on overflow does no harm.
	 */
	private final int menuIdBase = getClass().getName().hashCode();
	private BroadcastReceiver receiver = new MediaReceiver();
	private IMediaPlaybackService queueService;
	private ServiceConnection serviceConnection;

	private int selectedPosition;
	private ItemClickHandler itemListener = new ItemClickHandler();
	/**
	 * Set after a local queue edit, and cleared by MediaReceiver when it drops exactly one
	 * META_CHANGED broadcast.
	 */
	private boolean pendingRefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A single instance is created here so that onStart registers and onStop unregisters the
		// same object.
		serviceConnection = new PlaybackConnection();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return new Builder()
			.withLayout(R.layout.fragment_track)
			.build(getActivity(), container);
	}

	@Override
	public void ensureContentView() {
		super.ensureContentView();

		trackList = (ReorderController) getContentView().findViewById(R.id.fragment_track_touch_interceptor);
		trackList.setOnItemClickListener(itemListener);
		trackList.setOnItemLongClickListener(itemListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getHostActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
		trackList.setCacheColorHint(0);
		trackList.setDragEnabled(true);
		trackList.setDivider(null);
		setGeneralErrorTextColor(R.color.mxm_text_main);
	}

	@Override
	public void onStart() {
		super.onStart();

		IntentFilter filter = new IntentFilter();
		filter.addAction(MediaPlaybackService.ACTION_QUEUE_CHANGED);
		filter.addAction(MediaPlaybackService.ACTION_META_CHANGED);

		// The receiver must stay registered only between onStart and onStop, because onStop
		// unregisters it unconditionally.
		getActivity().registerReceiver(receiver, new IntentFilter(filter));

        if (getActivity() != null) {
            getHostActivityOf(MxmActivity.class).registerServiceConnection(serviceConnection);
        }
	}

	@Override
	public void onStop() {
        super.onStop();
		getActivity().unregisterReceiver(receiver);

        if (getActivity() != null) {
            getHostActivityOf(MxmActivity.class).unregisterServiceConnection(serviceConnection);
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		// The binder is dropped with the views. After a reconnect, onServiceConnected assigns it
		// again and rebuilds the list.
		queueService = null;

		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		receiver = null;
		serviceConnection = null;

		super.onDestroy();
	}

	/**
	 * Refresh the queue content.
	 *
	 * @param clear - Rebuild the adapter from the current queue.
	 * @param invalidateOnly - Only invalidate the list views when the adapter is not rebuilt.
	 */
	public void updateQueue(boolean clear, boolean invalidateOnly) {
		try {
			// The empty check is taken before any rebuild. When the queue is empty onEmptyState
			// runs, otherwise the adapter is notified. With no service, isQueueEmpty reports
			// false. Any exception, including one from a remote call, is printed and the list is
			// left as it was.
			final boolean wasEmptyState = isQueueEmpty();
			// A rebuild needs a connected, streaming service, plus either clear or an empty
			// adapter. Otherwise invalidateOnly just redraws the existing rows.
			if (queueService != null && queueService.isStreaming() && (clear || adapter.isEmpty() == true)) {

				adapter = new QueueAdapter(queueService.getQueueList());
				trackList.setAdapter(adapter);

			} else if (invalidateOnly) {
				trackList.invalidateViews();
			}

			if (wasEmptyState) {
				onEmptyState();
			} else {
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isQueueEmpty() {
		// With no service the emptiness is unknown and is reported as false. A remote failure also
		// falls through to false.
		if (queueService == null) return false;

		try {
			if (queueService.getQueueList() == null ||
					queueService.getQueueList().size() == 0) {

				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	@Override
	public boolean accepts(Object item) {
		return true;
	}

	/**
	 * This is synchronized with removeItem on the fragment, so a move and a removal never edit the
	 * queue at the same time. Moving an item onto its own position does nothing.
	 */
	private synchronized void moveItem(int fromPos, int toPos) {
		if (fromPos == toPos)
			return;

		try {
			queueService.moveQueueItem(fromPos, toPos);
			// The flag is set before the rebuild, so the next META_CHANGED broadcast does not
			// rebuild the list again.
			pendingRefresh = true;
			updateQueue(true, false);
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (trackList != null) {
				trackList.invalidateViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the child view showing adapter position pos. With no such view, nothing is removed.
	 */
	private synchronized void removeItem(final int pos) {
		// The child index is the adapter position minus the first visible position. For example,
		// position 12 with row 10 at the top gives child 2, and an off-screen position gives null.
		final View item = trackList.getChildAt(pos - trackList.getFirstVisiblePosition());

		if (item == null) {
			AppLogger.debug(getTAG(), "No view when removing playlist item " + pos);
			return;
		}

		try {
			if (queueService != null) {
				// The next metadata refresh is skipped unless pos equals getStreamingQueuePosition(). A failed
				// lookup also sets the skip.
				if (pos != queueService.getStreamingQueuePosition())
					pendingRefresh = true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
			pendingRefresh = true;
		}

		// The row is hidden while the list redraws, then shown and redrawn again, all before the
		// service removes the track.
		item.setVisibility(View.GONE);

		try {
			if (trackList != null) {
				trackList.invalidateViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		item.setVisibility(View.VISIBLE);

		try {
			if (trackList != null) {
				trackList.invalidateViews();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			// The range pos..pos removes one track. A non-zero result rebuilds the list, shows a
			// one-track toast, and finishes the host activity if the queue is now empty.
			int cur = queueService.removeTracks(pos, pos);

			if (cur != 0) {
				updateQueue(true, false);

				final Resources r = getActivity().getResources();
				// The count 1 is used both to choose the plural form and as its format argument.
				final String message = r.getQuantityString(R.plurals.Ntracks_removed_from_queue, 1, 1);
				Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

				List<String> queue = queueService.getQueueList();
				if (queue == null || queue.size() == 0) {
					getActivity().finish();
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onMenuPrepared(View trigger, Menu menu, int position) {
		// The position is kept for onOptionsItemSelected, which runs after the menu closes.
		selectedPosition = position;

		menu.add(0, menuIdBase + 4, 0, R.string.play_selection);
		menu.add(0, menuIdBase + 21, 0, R.string.remove_from_queue);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Without a content view, no entry is handled here.
		if (hasContentView() == false)
			return false;

		if (menuIdBase + 4 == item.getItemId()) {
			trackItemClick();

			try {
				queueService.playQueueItem(selectedPosition);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (menuIdBase + 21 == item.getItemId()) {
			removeItem(selectedPosition);
		} else {
			return false;
		}

		return true;
	}

	private void trackItemClick() {
		AnalyticsHelper.trackEvent("view.mymusic.playlists_detail.clicked.item");
	}

	class PlaybackConnection implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName compName, IBinder ibinder) {
			queueService = IMediaPlaybackService.Stub.asInterface(ibinder);

			// When SpotifyHelper holds a different non-null service, that service replaces the
			// bound one.
			if (queueService != SpotifyHelper.getService() && SpotifyHelper.getService() != null) {
				queueService = SpotifyHelper.getService();
			}

			updateQueue(true, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName compName) {
			queueService = null;
		}
	}

	class MediaReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A queue change rebuilds only an empty adapter and otherwise redraws. A metadata
			// change first uses up a pending skip, then rebuilds unless it is the sticky broadcast
			// delivered at registration.
			if (action.equals(MediaPlaybackService.ACTION_QUEUE_CHANGED)) {
				updateQueue(false, true);
			} else if (action.equals(MediaPlaybackService.ACTION_META_CHANGED)) {
				if (pendingRefresh) {
					pendingRefresh = false;
					return;
				}

				updateQueue(!isInitialStickyBroadcast(), false);
			}
		}
	}

	class QueueAdapter extends ArrayAdapter<String> implements SectionIndexer, ReorderController.ReorderCallbacks {

		public QueueAdapter(List<String> items) {
			// The resource id is -1 because getView always returns its own inflated row and never
			// uses ArrayAdapter's default view.
			super(getActivity(), -1, items);
		}

		@Override
		public void onItemDragged(int from, int to) {}

		@Override
		public void onItemMoved(int fromPos, int toPos) {
			moveItem(fromPos, toPos);
		}

		@Override
		public void onItemRemoved(int pos) {
			removeItem(pos);
		}

		@Override
		public Object[] getSections() {
			// No sections are offered, so every position maps to section 0.
			return null;
		}

		@Override
		public int getPositionForSection(int sectionIndex) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Context context = parent.getContext();

			ViewHolder item = null;

			// New rows store their holder in the view tag, and recycled rows read it back.
			if (convertView == null) {
				final LayoutInflater inflater = LayoutInflater.from(context);
				item = new ViewHolder(context, inflater, parent);
			} else {
				item = (ViewHolder) convertView.getTag();
			}

			try {
				// Each item string is the key passed to getStreamingTrack. If that fails, the row
				// keeps whatever it showed before.
				item.bind(queueService.getStreamingTrack(getItem(position)), position);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return item.itemView;
		}
	}

	class ViewHolder {

		Context context;
		ViewGroup itemView;

		TextView titleView;
		TextView subtitleView;
		ImageView logoView;
		ImageView menuButton;
		ImageView iconView;
		ImageView playIndicator;

		protected int getLayoutResId() {
			return R.layout.edit_track_list_item_spotify;
		}

		public ViewHolder(Context context, LayoutInflater inflater, ViewGroup parent) {
			this.context = context;
			// attachToRoot is false because the adapter returns the row and the list attaches it.
			this.itemView = (ViewGroup) inflater.inflate(getLayoutResId(), parent, false);

			bindViews(context);
			hideIcon();

			// The tag serves both getView recycling and the long-press lookup in ItemClickHandler.
			itemView.setTag(this);
		}

		protected void bindViews(Context context) {
			titleView = (TextView) itemView.findViewById(R.id.line1);
			titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(context));

			subtitleView = (TextView) itemView.findViewById(R.id.line2);
			subtitleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(context));

			logoView = (ImageView) itemView.findViewById(R.id.logo);
			iconView = (ImageView) itemView.findViewById(R.id.icon);
			playIndicator = (ImageView) itemView.findViewById(R.id.play_indicator);
			menuButton = (ImageView) itemView.findViewById(R.id.content_menu_img);
			menuButton.setVisibility(View.VISIBLE);
			// The click reads the position that bind stored in the button's tag. A missing or
			// non-Integer tag opens nothing.
			menuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						if (v != null && v.getTag() != null &&
							v.getTag() instanceof Integer) {
							showPopupMenuAt(v, ((Integer)v.getTag()).intValue());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}

		public void hideIcon() {
			if (iconView == null) return;
			iconView.setVisibility(View.GONE);
		}

		/**
		 * A null track leaves the row unchanged. The title shows the artist, and the subtitle
		 * shows the album, or the unknown-artist string when the album is null or
		 * MediaStore.UNKNOWN_STRING.
		 */
		public void bind(StreamingTrack track, int position) {
			if (track == null) return;

			if (titleView != null) {
				titleView.setText(track.getArtist());
			}

			String album = track.getAlbum();
			StringBuilder line = new StringBuilder();

			if (album != null && !album.equals(MediaStore.UNKNOWN_STRING)) {
				line.append(album);
			} else {
				line.append(getActivity().getString(R.string.unknown_artist_name));
			}

			if (subtitleView != null) {
				subtitleView.setText(line);
			}

			if (menuButton != null) {
				menuButton.setTag(Integer.valueOf(position));
			}

			// With no service, or when the lookup fails, -1 stays, so no row is marked as playing.
			int curr_pos = -1;

			if (queueService != null) {
				try {
					curr_pos = queueService.getStreamingQueuePosition();
					queueService.isPlayingNow();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (position == curr_pos) {
				playIndicator.setBackgroundResource(R.drawable.play_indicator_phase3);
				playIndicator.setVisibility(View.VISIBLE);
			} else {
				playIndicator.setVisibility(View.INVISIBLE);
			}

			logoView.setImageResource(track.getTrackNumber());
		}
	}

	public static String getTAG() {
		return getTAG(null);
	}

	public static String getTAG(String extra) {
		if (extra != null) {
			return StreamingQueueFragment.class.getName() + extra;
		}

		return StreamingQueueFragment.class.getName();
	}

	class ItemClickHandler implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicks on an empty list are ignored.
			if (trackList.getCount() == 0) return;

			trackItemClick();

			if (queueService != null) {
				try {
					queueService.playQueueItem(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			if (hasContentView() == false) return false;

			if (view != null && position >= 0) {
				try {
					// The clicked view is expected to be a ReorderItemView whose first child
					// carries the ViewHolder tag. Any cast or lookup failure is logged and the
					// press is reported as not handled.
					ViewHolder vh = (ViewHolder) ((ReorderItemView) view).getChildAt(0).getTag();
					showPopupMenuAt(vh.menuButton, position);
				} catch (Exception e) {
					AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
					return false;
				}

				return true;
			}

			return false;
		}
	}
}
