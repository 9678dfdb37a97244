package ObsaLin.Core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockServletContext;

class MailExtendTest {

    GreenMail mail;

    @BeforeEach
    void start() {
        // Port 0 lets each protocol bind any free port, so the real ports are read back later
        // through getSmtp and getPop3.
        mail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "smtp"), new ServerSetup(0, "127.0.0.1", "pop3")});
        mail.start();
        // Creates the me@localhost mailbox with password pwd, which both the sender account and
        // the POP3 login use.
        mail.setUser("me@localhost", "me@localhost", "pwd");
        // The chosen SMTP port is only known after start, so it is published through the
        // mail.smtp.port system property.
        System.setProperty("mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
    }

    @AfterEach
    void stop() {
        mail.stop();
    }

    @Test
    void sendsToEachRecipientOfEachSend() throws Exception {
        MockServletContext context = new MockServletContext();
        context.addInitParameter("rss_mail_smtp", "127.0.0.1");
        // The account is padded with spaces, yet the From address is later expected as plain
        // me@localhost, so trimming is checked.
        context.addInitParameter("rss_mail_account", " me@localhost ");
        context.addInitParameter("rss_mail_pwd", "pwd");
        MailExtend sender = new MailExtend(new HttpRequestHelper(context));
        // Only construction with an unresolvable host is exercised; it must not throw.
        new MailExtend("nowhere.invalid", "x@y.z", "p");
        // Nothing has been set yet, so Send is expected to fail with the message "219".
        assertEquals("219", assertThrows(Exception.class, sender::Send).getMessage());
        // Two comma-separated addresses give two delivered messages, so one send produces one
        // message per recipient.
        sender.to = "a@localhost,b@localhost";
        sender.title = "通知";
        sender.matter = "<p>正文</p>";
        sender.Send();
        sender.to = "c@localhost";
        // An empty title and body are expected to be replaced by default texts, checked on the
        // third message.
        sender.title = sender.matter = "";
        sender.Send();
        MimeMessage[] received = mail.getReceivedMessages();
        // Three messages arrive: two from the first send and one from the second.
        assertEquals(3, received.length);
        assertEquals("通知", received[0].getSubject());
        // The raw header starts with an encoded-word marker, which shows the subject was sent
        // encoded as UTF-8 and not as raw bytes.
        assertTrue(received[0].getHeader("Subject")[0].startsWith("=?utf-8?"));
        assertEquals("<p>正文</p>", received[0].getContent());
        assertEquals("text/html;charset=utf-8", received[0].getContentType());
        assertEquals("me@localhost", received[0].getFrom()[0].toString());
        assertEquals(1, mail.getReceivedMessagesForDomain("c@localhost").length);
        assertEquals("c@localhost", received[2].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("无主题", received[2].getSubject());
        assertEquals("无内容", received[2].getContent());
    }

    @Test
    void receivesTheInboxAsRows() throws Exception {
        Session session = Session.getInstance(new java.util.Properties());
        MimeMessage plain = new MimeMessage(session);
        plain.setSubject("两人");
        // Two From addresses with display names; the row later holds only the bare addresses
        // joined by a comma.
        plain.addFrom(InternetAddress.parse("张三 <z@localhost>,李四 <l@localhost>"));
        plain.setText("简单");
        MimeMessage multi = new MimeMessage(session);
        multi.setSubject("多部分");
        multi.setFrom("w@localhost");
        multi.setSentDate(new java.util.Date(1700000000000L));
        // The text part comes before the attachment, and the body column is expected to hold only
        // the text part.
        MimeMultipart parts = new MimeMultipart();
        MimeBodyPart text = new MimeBodyPart();
        text.setText("正文部分", "utf-8");
        MimeBodyPart attachment = new MimeBodyPart();
        attachment.setText("附件");
        attachment.setFileName("a.txt");
        parts.addBodyPart(text);
        parts.addBodyPart(attachment);
        multi.setContent(parts);
        // Delivering into the user's store skips SMTP, so only the POP3 read path is tested.
        mail.getManagers().getUserManager().getUser("me@localhost").deliver(plain);
        mail.getManagers().getUserManager().getUser("me@localhost").deliver(multi);
        MailExtend inbox = new MailExtend("me@localhost", "pwd");
        inbox.pophost = "127.0.0.1";
        inbox.Receive(false, String.valueOf(mail.getPop3().getPort()));
        assertEquals(2, inbox.rowscount);
        assertEquals(2, inbox.unreadCount);
        assertEquals("[title, from, body, senddt]", inbox.getHeader().toString());
        inbox.next();
        // The plain message has no sent date set, so only its first three columns are compared.
        assertEquals("[两人, z@localhost,l@localhost, 简单]", inbox.getRows().subList(0, 3).toString());
        inbox.next();
        // The sent date appears in the fourth column as epoch milliseconds.
        assertEquals("[多部分, w@localhost, 正文部分, 1700000000000]", inbox.getRows().toString());
        MimeMessage undated = new MimeMessage(session);
        undated.setFrom("u@localhost");
        undated.setText("无日期");
        // setRows appends a row built directly from a message; the missing subject shows as null
        // and the missing date as an empty string.
        inbox.setRows(undated);
        inbox.next();
        assertEquals("[null, u@localhost, 无日期, ]", inbox.getRows().toString());
    }
}
