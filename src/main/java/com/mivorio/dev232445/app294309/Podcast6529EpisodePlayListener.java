package com.mivorio.dev232445.app294309;

import android.view.View;

/**
 * Click handler that calls pausePlayback on the episode.
 */
final class Podcast6529EpisodePlayListener implements View.OnClickListener
{
   /**
    * onClick.
    *
    * @param view the view
    */
   @Override
   public final void onClick(final View view)
   {
      episode.pausePlayback();
   }

   // Constructors
   /**
    * Instantiates a new play listener.
    *
    * @param episode the episode
    */
   private Podcast6529EpisodePlayListener(final Podcast6529_Episode episode)
   {
      this.episode = episode;
   }

   // Constructors
   /**
    * Instantiates a new podcast6529 episode play listener.
    *
    * @param episode the episode
    * @param unused the unused
    */
   Podcast6529EpisodePlayListener(final Podcast6529_Episode episode, final byte unused)
   {
      // The byte parameter only selects this constructor; its value is ignored.
      this(episode);
   }

   final Podcast6529_Episode episode;
}
