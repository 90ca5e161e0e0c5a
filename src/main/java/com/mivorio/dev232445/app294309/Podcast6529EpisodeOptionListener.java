package com.mivorio.dev232445.app294309;

import android.view.View;

final class Podcast6529EpisodeOptionListener implements View.OnClickListener
{
   /**
    * onClick.
    *
    * @param view the view
    */
   @Override
   public final void onClick(final View view)
   {
      // Passes the current streamMode so the options open from it.
      episode.startPlayback(episode.streamMode);
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 episode option listener.
    *
    * @param episode the episode
    */
   private Podcast6529EpisodeOptionListener(final Podcast6529_Episode episode)
   {
      this.episode = episode;
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 episode option listener.
    *
    * @param episode the episode
    * @param unused the unused
    */
   Podcast6529EpisodeOptionListener(final Podcast6529_Episode episode, final byte unused)
   {
      // The byte parameter only selects this constructor; its value is ignored.
      this(episode);
   }

   final Podcast6529_Episode episode;
}
