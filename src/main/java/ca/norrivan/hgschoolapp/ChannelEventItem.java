/*
 * Plain holder for one channel event, with public fields matching the eight stored table columns;
 * the constructor copies each argument into its field unchanged.
 */
package ca.norrivan.hgschoolapp;

public class ChannelEventItem {
	public String title;
	public int event_id, time;
	public String date, channel, block, attachment, link;
	
	public ChannelEventItem(int event_id, String channel, String date, int time, String block, String title, String attachment, String link) 
	{
		this.title 	= title;
		this.event_id 	= event_id;
		this.channel 	= channel;
		this.date 		= date;
		this.time 		= time;
		this.block 		= block;
		this.attachment = attachment;
		this.link 		= link;	
	}
}
