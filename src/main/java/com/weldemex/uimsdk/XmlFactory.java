package com.weldemex.uimsdk;

import android.util.Xml;

import java.io.StringReader;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

class XmlFactory {

    public static String buildMessage(String msgid, String content){

        XmlSerializer serialize = Xml.newSerializer();
        StringWriter write = new StringWriter();

        try {

            serialize.setOutput(write);

            serialize.startTag("", "xml");
                serialize.startTag("", "Message");
                    serialize.startTag("", "MsgType"); serialize.text("text"); serialize.endTag("", "MsgType");
                    serialize.startTag("", "MsgId"); serialize.text(msgid); serialize.endTag("", "MsgId");
                    serialize.startTag("", "Content"); serialize.text(content); serialize.endTag("", "Content");
                serialize.endTag("", "Message");
            serialize.endTag("", "xml");
            serialize.flush();

            return write.toString();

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
