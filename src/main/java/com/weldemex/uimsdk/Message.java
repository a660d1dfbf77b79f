/*
 * Represents one chat message of type text, file or location and converts it to and from a small
 * XML form nested as xml, then Message, then per-type children. toXML writes only the child
 * elements relevant to the current type, and loadFromXML copies recognized element texts back
 * through the setters. Failures in either direction are printed and swallowed: toXML then returns
 * an empty string, and loadFromXML keeps whatever fields it had already set.
 */
package com.weldemex.uimsdk;

import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

class Message 
{
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_FILE = 1;
	public static final int TYPE_LOCATION = 2;
	
	/**
	 * Holds one of the TYPE_ constants, or -1 after setMsgType sees an unrecognized name.
	 */
	private int mMsgType = TYPE_TEXT;
	private String mMsgId = "";
	private String mFileId = "";
	private String mContent = "";
	private String mFileExt = "";

	public void setMsgType(String msgtype)
	{
		if("text".equals(msgtype))
		{
			mMsgType = TYPE_TEXT;
		}
		else if("file".equals(msgtype))
		{
			mMsgType = TYPE_FILE;
		}
		else if("location".equals(msgtype))
		{
			mMsgType = TYPE_LOCATION;
		}
		else 
		{
			// Unknown names yield -1, which toXML matches to no case, so only the empty wrappers
			// are written.
			mMsgType = -1;
		}
	}

	public void setMsgId(String msgid)
	{
		mMsgId = msgid;
	}

	public void setFileId(String fileid)
	{
		mFileId = fileid;
	}

	public void setContent(String content)
	{
		mContent = content;
	}

	public void setFileExt(String ext)
	{
		mFileExt = ext;
	}

	public int getMsgType()
	{
		return mMsgType;
	}

	public String getMsgId()
	{
		return mMsgId;
	}

	public String getFileId()
	{
		return mFileId;
	}

	public String getContent()
	{
		return mContent;
	}

	public String getFileExt()
	{
		return mFileExt;
	}

	/**
	 * Leaves mFileId and mFileExt untouched; toXML ignores them for text messages anyway.
	 */
	public void buildText(String msgid, String content)
	{
		mMsgId = msgid;
		mContent = content;
		mMsgType = TYPE_TEXT;
	}
	
	public String toXML()
	{
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter outputStream = new StringWriter();
		try
		{
			serializer.setOutput(outputStream);
			// No XML declaration is written because startDocument is never called.
			serializer.startTag("", "xml");
			serializer.startTag("", "Message");
			//process different type
			switch(mMsgType)
			{
				case TYPE_TEXT:
				{
					serializer.startTag("", "MsgType");
					serializer.text("text");
					serializer.endTag("", "MsgType");

					serializer.startTag("", "MsgId");
					serializer.text(mMsgId);
					serializer.endTag("", "MsgId");

					serializer.startTag("", "Content");
					serializer.text(mContent);
					serializer.endTag("", "Content");
				}
				break;
				// Location messages carry only their type; no coordinates or id are serialized.
				case TYPE_LOCATION:
				{
					serializer.startTag("", "MsgType");
					serializer.text("location");
					serializer.endTag("", "MsgType");
				}
				break;
				case TYPE_FILE:
				{
					serializer.startTag("", "MsgType");
					serializer.text("file");
					serializer.endTag("", "MsgType");

					serializer.startTag("", "FileID");
					serializer.text(mFileId);
					serializer.endTag("", "FileID");

					serializer.startTag("", "FileExt");
					serializer.text(mFileExt);
					serializer.endTag("", "FileExt");
				}
				break;
			}
			serializer.endTag("", "Message");
			serializer.endTag("", "xml");
			// Pushes any buffered output into the StringWriter before it is read.
			serializer.flush();
			return outputStream.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return "";
	}
	
	public void loadFromXML(String xml)
	{
		try
		{
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(xml));
			int eventCode = parser.getEventType();
			// Tags are matched by name at any depth, so the wrapper elements are simply skipped;
			// fields are not reset first, so values absent from the input keep their previous
			// state.
			while (eventCode != XmlPullParser.END_DOCUMENT)
			{
				switch (eventCode)
				{
					case XmlPullParser.START_TAG:
						String tagName = parser.getName();
						
						if(tagName.equals("MsgId"))
						{
							// nextText consumes through the matching end tag, so the following
							// next call moves past the element.
							setMsgId(parser.nextText());
						}

						if(tagName.equals("MsgType"))
						{
							setMsgType(parser.nextText());
						}

						if(tagName.equals("Content"))
						{
							setContent(parser.nextText());
						}

						if(tagName.equals("FileID"))
						{
							setFileId(parser.nextText());
						}

						if(tagName.equals("FileExt"))
						{
							setFileExt(parser.nextText());
						}
					// The START_TAG case falls through to here, which only breaks.
					default:
						break;
				}
				eventCode = parser.next();
			}
		}  
		catch (Exception e) 
		{
			e.printStackTrace();
	    }
	}
}
