/*
 * Builds and parses a small XML envelope for chat messages with XmlPull. buildMessage writes xml >
 * Message > MsgType ("text"), MsgId and Content and returns "" if serializing fails. parseMessage
 * walks the parse events and copies the text of any MsgId, MsgType, Content or FileID element into
 * a new Message at any depth. On a parse error it returns the Message filled so far.
 */
package com.weldemex.uimsdk;

import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

class XmlFactory {

    public static String buildMessage(String msgid, String content){

        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();

        try {

            serializer.setOutput(writer);

            // Empty namespace strings give unprefixed element names; text() escapes markup
            // characters in msgid and content.
            serializer.startTag("", "xml");
                serializer.startTag("", "Message");
                    serializer.startTag("", "MsgType"); serializer.text("text"); serializer.endTag("", "MsgType");
                    serializer.startTag("", "MsgId"); serializer.text(msgid); serializer.endTag("", "MsgId");
                    serializer.startTag("", "Content"); serializer.text(content); serializer.endTag("", "Content");
                serializer.endTag("", "Message");
            serializer.endTag("", "xml");
            // Flush is needed before reading the writer, or buffered output could be missing.
            serializer.flush();

            return writer.toString();

        }catch(Exception e){
            e.printStackTrace();
        }

        return "";
    }

    public static Message parseMessage(String content) {
        XmlPullParserFactory factory;

        Message msg = new Message();

        try {
            factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();

            parser.setInput(new StringReader(content));

            int eventType = parser.getEventType();
            // If a tag repeats, the later value overwrites the earlier one; unrelated tags are
            // skipped.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = parser.getName();

                        // the element's text follows the start tag, so read it with nextText()
                        if (tagName.equals("MsgId")) {
                            msg.setMsgId(parser.nextText());
                        }
                        if (tagName.equals("MsgType")) {
                            msg.setMsgType(parser.nextText());
                        }
                        if (tagName.equals("Content")) {
                            msg.setContent(parser.nextText());
                        }
                        if (tagName.equals("FileID")) {
                            msg.setFileId(parser.nextText());
                        }

                        break;
                }
                eventType = parser.next();
            }
        }catch(Exception e){
            e.printStackTrace();
        }

        return msg;
    }
}
