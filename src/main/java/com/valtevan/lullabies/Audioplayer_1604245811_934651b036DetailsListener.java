/*
 * Forwards the details read for one item to AudioplayerActivity.detailsLoaded and keeps error
 * messages of codes -3 and -1 on the activity, like the other ItemListener classes here.
 */
package com.valtevan.lullabies;

final class Audioplayer_1604245811_934651b036DetailsListener implements AudioDetailsTask.ItemListener
{
  /**
   * The activity that receives both the results and the errors, set once in the constructor.
   */
  final AudioplayerActivity owner;
  final AudioItem item;

  Audioplayer_1604245811_934651b036DetailsListener(AudioplayerActivity activity, AudioItem item)
  {
    this.owner = activity;
    this.item = item;
  }

  @Override
  public final void onLoaded(AudioDetails result)
  {
    // Forwards the result together with the item this listener was created for.
    AudioplayerActivity.detailsLoaded(this.owner, this.item, result);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 update lastErrorMessage. Any other code is ignored.
    if ((code == -3) || (code == -1))
      this.owner.lastErrorMessage = message;
  }
}
