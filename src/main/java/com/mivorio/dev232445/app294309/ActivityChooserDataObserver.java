package com.mivorio.dev232445.app294309;

import android.database.DataSetObserver;

/**
 * Forwards data set changes to the adapter of an {@link ActivityChooserView}.
 */
final class ActivityChooserDataObserver extends DataSetObserver
{
   /**
    * This method is called when the entire data set has changed, most likely through a call to Cursor.requery() on a
    * Cursor object.
    */
   @Override
   public final void onChanged()
   {
      super.onChanged();
      // The base class is notified first, then the change passes to view.adapter. adapter must be set before
      // this observer is registered, as it is used without a check.
      view.adapter.notifyDataSetChanged();
   }

   /**
    * This method is called when the entire data becomes invalid, most likely through a call to Cursor.deactivate() or
    * Cursor.close() on a Cursor object.
    */
   @Override
   public final void onInvalidated()
   {
      super.onInvalidated();
      // Invalidation is forwarded the same way, after the base call.
      view.adapter.notifyDataSetInvalidated();
   }

   // Constructors
   /**
    * Instantiates a new activity chooser data observer.
    *
    * @param view the view
    */
   ActivityChooserDataObserver(final ActivityChooserView view)
   {
      this.view = view;
   }

   final ActivityChooserView view;
}
