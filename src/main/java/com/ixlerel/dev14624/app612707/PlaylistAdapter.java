/*
 * Binds a Playlist to RecyclerView rows through TrackViewHolder. An optional AudioCacheStatus,
 * looked up by each item's URI, supplies the episode's download status and played position. The
 * screen swaps either source with setPlaylist or setCacheStatus, and each swap redraws every row.
 * The select and context-menu listeners are handed unchanged to each new holder. onBindViewHolder
 * combines the item, the playlist's current index and playback state, and the cache status into
 * one row.
 */
package com.ixlerel.dev14624.app612707;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

/**
 * The podcast screen's episode list: a row per playlist item with its title, date, duration, its
 * offline cache status and progress (a bar that runs while it downloads, else the position played
 * so far), the current track marked. A tap and the row's context menu go to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<TrackViewHolder> {

    interface PlaylistUpdateListener {
    }

    interface ContextMenuCreator {
    }

    private final Context context;
    private final LayoutInflater inflater;
    private final TrackViewHolder.EpisodeSelectListener selectListener;
    private final TrackViewHolder.ContextMenuListener menuListener;
    /**
     * Null leaves the list empty: getItemCount then reports zero, so onBindViewHolder, which reads
     * it without a check, is never reached.
     */
    private Playlist playlist;
    /** Null while the screen has no cache service; the rows then show no status. */
    private AudioCacheStatus cacheStatus;

    public PlaylistAdapter(Context context, TrackViewHolder.EpisodeSelectListener selectListener,
                           TrackViewHolder.ContextMenuListener menuListener, Playlist playlist,
                           AudioCacheStatus cacheStatus) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.cacheStatus = cacheStatus;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since a new playlist may differ in length, order and current track.
        notifyDataSetChanged();
    }

    public void setCacheStatus(AudioCacheStatus cacheStatus) {
        this.cacheStatus = cacheStatus;
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at the position, null when there is none.
     */
    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated without attaching, taking layout params from the parent; RecyclerView adds the
        // row itself.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_row_podcast_1582770721_e2d75b5987, parent, false),
                selectListener, menuListener);
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        final AudioItem item = playlist.getItem(position);
        holder.titleView.setText(item.title);
        holder.dateView.setText(formatDate(item.date));
        holder.durationView.setText(item.duration > 0 ? TimeFormatter.formatSeconds(item.duration) : "");
        // INVISIBLE rather than GONE keeps the marker's space, so titles line up across rows.
        holder.nowPlayingView.setVisibility(playlist.isCurrent(position)
                && playlist.playbackState != AudioService.PlaybackState.Stopped ? View.VISIBLE : View.INVISIBLE);

        final CacheItem.Status status = cacheStatus != null ? cacheStatus.getStatus(item.uri) : CacheItem.Status.NONE;
        final int played = cacheStatus != null ? cacheStatus.getProgress(item.uri) : 0;
        // Stopped and ready are no news: they show no status line.
        final String label = status == CacheItem.Status.STOPPED || status == CacheItem.Status.READY
                ? "" : status.getLabel(context);
        holder.statusView.setText(label);
        holder.statusView.setVisibility(label.length() > 0 ? View.VISIBLE : View.GONE);
        // Queued and downloading show an indeterminate bar; any other status shows the played
        // position, if there is one.
        final boolean loading = status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING;
        holder.progressBar.setIndeterminate(loading);
        if (!loading && played > 0 && item.duration > 0) {
            // Duration is in seconds, so the max is scaled to the thousandths-of-a-second units of
            // the played value: a 120 s episode gives max 120000, and played 30000 fills a quarter
            // of the bar.
            holder.progressBar.setMax(item.duration * 1000);
            holder.progressBar.setProgress(played);
        }
        // Matches the two cases above; a ready episode that was never played shows no bar.
        holder.progressBar.setVisibility(loading || (played > 0 && item.duration > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * An RSS date as a short date, another date text as given.
     */
    private String formatDate(String date) {
        if (date == null || date.length() == 0) {
            return "";
        }
        // A null parse means the text is not a recognised date, so it is shown unchanged.
        final Date parsed = DateParser.parse(date);
        return parsed != null ? DateUtils.formatDateTime(context, parsed.getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL) : date;
    }
}
