package com.lantavel.shakira;

final class Audio557765Closure18 implements Runnable {
	final Audio557765 activity;
	final AudioItem item;

	Audio557765Closure18(Audio557765 activity, AudioItem item) 
	{ this.activity = activity; this.item = item; }

	@Override
	public final void run() 
	{
		activity.removeDialog(3);
		Audio557765.access$5300(activity);
		Audio557765.access$5500(activity);
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		Audio557765.access$5100(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
