/*
 * Plain data holder for one chat message, with public mutable fields and no behavior of its own.
 */
package com.weldemex.uimsdk;

class ChatMessage 
{
	public String           ChatId;		
	public Integer			MessageNo;
	public String           InstId;		
	public EntityType     	SenderType;
	public String           SenderId;
	public String        	SenderName;
	public String           Type;
	public String           Link;
	public String           Content;
}
