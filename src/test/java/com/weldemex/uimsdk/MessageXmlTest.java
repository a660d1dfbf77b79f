/*
 * Round-trip tests for Message XML. One builds text XML with XmlFactory and parses it back,
 * including the characters <, > and &, which must survive escaping. The other writes a file
 * message with toXML and reads it back through loadFromXML, checking that type, file id and
 * extension return.
 */
package com.weldemex.uimsdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageXmlTest {

    @Test
    public void textMessageBuiltByFactoryReadsBack() {
        Message msg = XmlFactory.parseMessage(XmlFactory.buildMessage("chat1C0001", "hello <agent> & co"));

        assertEquals(Message.TYPE_TEXT, msg.getMsgType());
        assertEquals("chat1C0001", msg.getMsgId());
        assertEquals("hello <agent> & co", msg.getContent());
    }

    @Test
    public void fileMessageWrittenByToXmlReadsBack() {
        Message out = new Message();
        out.setMsgType("file");
        out.setFileId("f-42");
        out.setFileExt("png");

        Message in = new Message();
        in.loadFromXML(out.toXML());

        assertEquals(Message.TYPE_FILE, in.getMsgType());
        assertEquals("f-42", in.getFileId());
        assertEquals("png", in.getFileExt());
    }
}
