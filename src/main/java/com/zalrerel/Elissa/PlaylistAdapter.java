package com.zalrerel.Elissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each: title, description, and on the current track a mark
 * for the player's state, on the others one for the download state. A row's click goes to the screen. Its long-press menu holds the
 * screen's entries and then the player and download entries that fit the row.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	// ========================================================================
	// Listeners
	// ========================================================================

	/**
	 * The playlist adapter uses this listener to respond to item clicks.
	 */
	public interface ItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * The playlist adapter uses this listener to respond to requests to create a context menu.
	 */
	public interface ContextMenuListener {
		void onCreateContextMenu(ContextMenu menu, int position);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView state;
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			state = (TextView) row.findViewById(R.id.row_state);
			title = (TextView) row.findViewById(R.id.row_title);
			description = (TextView) row.findViewById(R.id.row_description);
		}
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	private final int rowLayoutRes;
	private Playlist playlist;
	private final View.OnAttachStateChangeListener windowListener = new View.OnAttachStateChangeListener() {
		@Override
		public void onViewAttachedToWindow(View v) {
			registerCacheReceiver(v.getContext());
		}

		@Override
		public void onViewDetachedFromWindow(View v) {
			unregisterCacheReceiver(v.getContext());
		}
	};
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			notifyDataSetChanged();
		}
	};

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener,
			ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	// ========================================================================
	// Playlist
	// ========================================================================

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/**
	 * The track at that position, or null when there is no row there.
	 */
	public Object getItem(int position) {
		if (playlist == null || !playlist.isValidIndex(position)) return null;
		return playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	// ========================================================================
	// Rows
	// ========================================================================

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				itemClickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = holder.getAdapterPosition();
				contextMenuListener.onCreateContextMenu(menu, position);
				addTrackActions(menu, position);
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		holder.state.setText(playlist.isCurrentIndex(position) ? stateMark(playlist.playerState) : cacheMark(item.url));
	}

	/**
	 * ✓ downloaded, ↓ queued or downloading, from the screens' shared download cache.
	 */
	private static String cacheMark(String url) {
		AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
		if (cache == null || !cache.contains(url)) {
			return "";
		}
		CacheItem.CacheState state = cache.getStatus(url);
		if (cache.isCached(url)) {
			return "\u2713";
		}
		return (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) ? "\u2193" : "";
	}

	/**
	 * Rows are redrawn when a track's download state changes.
	 */
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		recyclerView.addOnAttachStateChangeListener(windowListener);
		if (recyclerView.getWindowToken() != null) {
			registerCacheReceiver(recyclerView.getContext());
		}
	}

	@Override
	public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
		recyclerView.removeOnAttachStateChangeListener(windowListener);
		unregisterCacheReceiver(recyclerView.getContext());
	}

	private void registerCacheReceiver(Context context) {
		IntentFilter filter = new IntentFilter("com.zalrerel.Elissa.AudioCache.broadcast.STATUS_CHANGE");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(cacheReceiver, filter);
	}

	private void unregisterCacheReceiver(Context context) {
		LocalBroadcastManager.getInstance(context).unregisterReceiver(cacheReceiver);
	}

	/**
	 * ▶ playing, II paused, … preparing; a stopped track has no mark.
	 */
	private static String stateMark(AudioService.PlayerState state) {
		switch (state) {
			case Playing:
				return "\u25B6";
			case Paused:
				return "II";
			case Preparing:
				return "\u2026";
			default:
				return "";
		}
	}

	/**
	 * The group id picks the action and the item id carries the position, as the screens'
	 * `onContextItemSelected` decodes them. Only the entries that act on this row are added: play
	 * (14; 15 does the same) on every track; pause (16) while the current track plays; stop (17)
	 * and rewind (18) while it plays or is paused; download and play (11) and download (12) on a
	 * cacheable track that is not a live stream; cancel download (13) and delete download (19) on
	 * a cacheable track.
	 */
	private void addTrackActions(ContextMenu menu, int position) {
		AudioItem item = (AudioItem) getItem(position);
		if (item == null) return;
		AudioService.PlayerState state = playlist.playerState;
		boolean loaded = playlist.isCurrentIndex(position) &&
				(state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Paused);
		menu.add(14, position, 0, R.string.audio_context_menu_play);
		if (loaded && state == AudioService.PlayerState.Playing) {
			menu.add(16, position, 0, R.string.audio_context_menu_pause);
		}
		if (loaded) {
			menu.add(17, position, 0, R.string.audio_context_menu_stop);
			menu.add(18, position, 0, R.string.audio_context_menu_rewind);
		}
		if (item.isCacheable() && !item.type.isLiveStream()) {
			menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
			menu.add(12, position, 0, R.string.audio_context_menu_download);
		}
		if (item.isCacheable()) {
			menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
			menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
		}
	}
}
