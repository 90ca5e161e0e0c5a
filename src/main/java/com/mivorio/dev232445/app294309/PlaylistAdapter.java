/*
 * Binds each playlist item to a row showing its title, duration and description, a marker for the
 * current track, a relative date and a status taken from a cache store. Rows are recycled through
 * a ViewHolder kept as the view's tag, and there is a single view type, so any convertView handed
 * back carries one. Replacing the playlist or status source through the setters redraws the list;
 * a null playlist gives zero rows.
 */
package com.mivorio.dev232445.app294309;

import android.content.Context;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

public final class PlaylistAdapter extends BaseAdapter {
    private Playlist playlist;
    /**
     * Supplies each item's cache state and saved progress in milliseconds, keyed by item id; when
     * null, every status line is blank.
     */
    private CacheStore statusSource;
    private LayoutInflater inflater;
    private boolean htmlEnabled;
    private final int layoutResId;

    public PlaylistAdapter(Context context, Playlist list, CacheStore source, int layout) {
        inflater = LayoutInflater.from(context);
        playlist = list;
        statusSource = source;
        layoutResId = layout;
    }

    public final void setPlaylist(Playlist list) {
        playlist = list;
        notifyDataSetChanged();
    }

    public final void setStatusSource(CacheStore source) {
        statusSource = source;
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        if(playlist != null) {
            return playlist.size();
        }
        return 0;
    }

    @Override
    public final Object getItem(int position) {
        if(playlist != null) {
            return playlist.getItem(position);
        }
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return (long)position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder = null;
        // A fresh row looks up its child views once; any one missing from the layout stays null
        // and is skipped when binding.
        if(convertView == null) {
            view = inflater.inflate(layoutResId, parent, false);
            if(view != null) {
                holder = new ViewHolder();
                holder.title = (TextView)view.findViewById(R.id.title);
                holder.description = (TextView)view.findViewById(R.id.description);
                holder.playMarker = (ImageView)view.findViewById(R.id.play_marker);
                holder.status = (TextView)view.findViewById(R.id.status);
                holder.date = (TextView)view.findViewById(R.id.date);
                view.setTag(holder);
            }
        } else {
            view = convertView;
            // This cast holds because every inflated row gets a ViewHolder tag and
            // getViewTypeCount is 1.
            holder = (ViewHolder)view.getTag();
        }
        if(playlist != null && holder != null) {
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                if(holder.title != null) {
                    holder.title.setText(item.getTitle());
                }
                if(holder.description != null) {
                    String duration = "";
                    String description = "";
                    // A zero or negative duration gives no duration text.
                    if(item.getDuration() > 0) duration = FormatUtils.formatDuration(item.getDuration());
                    if(item.getDescription() != null) {
                        if(htmlEnabled) {
                            description = Html.fromHtml(item.getDescription()).toString();
                        } else {
                            description = item.getDescription();
                        }
                    }
                    // The extra 3 chars fit the " - " separator, used only when both parts are
                    // non-empty: a duration alone shows by itself, and a description alone shows
                    // without the dash.
                    StringBuilder text = new StringBuilder(duration.length() + description.length() + 3);
                    text.append(duration);
                    if(description.length() > 0) {
                        if(duration.length() > 0) text.append(" - ");
                        text.append(description);
                    }
                    holder.description.setText(text);
                }
                if(holder.playMarker != null) {
                    // Only the playlist's current row shows the marker, with an image picked by
                    // playback state: Stopped gives the current-track icon, Paused the paused
                    // icon, any other state the playing icon.
                    if(playlist.isCurrentIndex(position)) {
                        if(playlist.getState() == PlaybackState.Stopped) {
                            holder.playMarker.setImageResource(R.drawable.indicator_current_track);
                        } else if(playlist.getState() == PlaybackState.Paused) {
                            holder.playMarker.setImageResource(R.drawable.indicator_paused);
                        } else {
                            holder.playMarker.setImageResource(R.drawable.indicator_playing);
                        }
                        holder.playMarker.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the marker's space in the row.
                        holder.playMarker.setVisibility(View.INVISIBLE);
                    }
                }
                if(holder.date != null) {
                    // The raw date string is shown first; below it is replaced by a relative span
                    // when it parses, and kept when it does not.
                    holder.date.setText(item.getDate());
                }
                if(holder.date != null && item.getDate() != null && item.getDate().length() > 0) {
                    Date date = DateParser.parse(item.getDate());
                    Date now = new Date();
                    if(date != null) {
                        // The span is measured against the current time with a minimum unit of one
                        // minute and abbreviated month names.
                        holder.date.setText(DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH).toString());
                    } else {
                        holder.date.setText(item.getDate());
                    }
                }
                if(holder.status != null && statusSource != null) {
                    CacheState state = statusSource.getState(item.getId());
                    // A paused item shows where it stopped: progress is in milliseconds for the
                    // time text, and progress / 1000 turns it into seconds for the percent of the
                    // duration; for example 90000 ms on a duration of 180 passes 90 and 180 to
                    // formatPercent.
                    if(state == CacheState.PAUSED) {
                        Context context = holder.status.getContext();
                        int progress = statusSource.getInt(item.getId());
                        if(progress > 0) {
                            int duration = item.getDuration();
                            if(duration > 0) {
                                holder.status.setText(context.getString(R.string.paused_at_with_percent, FormatUtils.formatDurationMillis(progress), FormatUtils.formatPercent(progress / 1000, duration)));
                            } else {
                                holder.status.setText(context.getString(R.string.paused_at, FormatUtils.formatDurationMillis(progress)));
                            }
                        } else {
                            // With no saved progress the paused state's own label is shown.
                            holder.status.setText(state.getLabel(context));
                        }
                    } else if(state == CacheState.STOPPED) {
                        Context context = holder.status.getContext();
                        int progress = statusSource.getInt(item.getId());
                        if(progress > 0) {
                            int duration = item.getDuration();
                            if(duration > 0) {
                                holder.status.setText(context.getString(R.string.paused_at_with_percent, FormatUtils.formatDurationMillis(progress), FormatUtils.formatPercent(progress / 1000, duration)));
                            } else {
                                holder.status.setText(context.getString(R.string.paused_at, FormatUtils.formatDurationMillis(progress)));
                            }
                        } else {
                            holder.status.setText("");
                        }
                    } else if(state == CacheState.READY || state == CacheState.ERROR || state == CacheState.CANCELLED) {
                        holder.status.setText("");
                    } else {
                        // Any other state, such as QUEUED or PLAYING, shows its label.
                        holder.status.setText(state.getLabel(holder.status.getContext()));
                    }
                } else if(holder.status != null) {
                    holder.status.setText("");
                }
            } else {
                // A null item shows its position in the title so the gap is visible.
                if(holder.title != null) holder.title.setText("Error: item " + position + " is null");
                if(holder.description != null) holder.description.setText("");
            }
        }
        return view;
    }

    @Override
    public final int getItemViewType(int position) {
        return 0;
    }

    @Override
    public final int getViewTypeCount() {
        return 1;
    }

    @Override
    public final boolean hasStableIds() {
        return true;
    }
}
