/*
 * These tests drive the mail sending service against an in-process GreenMail SMTP server that is
 * started fresh for each test, so every message the service sends can be read back by recipient
 * domain. setUp points a JavaMailSenderImpl at the server's port and hands it to the service.
 * tearDown stops the server, so received mail never carries over between tests. The tests check
 * how configured defaults are merged into a message, how test mode redirects mail, and the address
 * and header helpers.
 */
package nl.zendatix.common.mail.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.mail.Message.RecipientType;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import nl.zendatix.common.mail.MailingException;
import nl.zendatix.latimpl.auth.principal.LatUserImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mail.javamail.JavaMailSenderImpl;
import org.springframework.mail.javamail.MimeMailMessage;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

public class MailSenderTest {

	private GreenMail mGreenMail;
	private MailSenderServiceImpl mSrv;

	@Before
	public void setUp() {
		// dynamicPort lets the server pick its own port, so the port must be read from the running
		// SMTP service after start, not assumed.
		mGreenMail = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
		mGreenMail.start();
		JavaMailSenderImpl mailer = new JavaMailSenderImpl();
		mailer.setHost("127.0.0.1");
		mailer.setPort(mGreenMail.getSmtp().getPort());
		mSrv = new MailSenderServiceImpl();
		mSrv.setMailer(mailer);
	}

	@After
	public void tearDown() {
		mGreenMail.stop();
	}

	/**
	 * GreenMail keeps one received copy per recipient, so one send to two desk.example addresses
	 * adds two entries here; the indexes used below rely on arrival order.
	 */
	private MimeMessage[] received(String domain) {
		return mGreenMail.getReceivedMessagesForDomain(domain);
	}

	@Test
	public void sendsWithDefaults() throws Exception {
		// The {0} placeholder in the default sender's personal name is filled with the user's full
		// name on each send, giving "Jo Doe (archive)", while the stored default keeps the
		// placeholder.
		mSrv.setDefaultFrom("{0} (archive) <archive@example.org>");
		// A semicolon-separated default list becomes two separate TO recipients.
		mSrv.setDefaultTo("desk@desk.example; office@desk.example");
		mSrv.setBccTo("audit@audit.example");
		mSrv.setReplyTo("help@example.org");
		MimeMailMessage mime = mSrv.newMimeMailMsg();
		mime.setSubject("Report");
		mime.setText("hello");
		mSrv.send(mime, new LatUserImpl(3, "jdoe", null, "Jo", "Doe", "jo@example.org"));

		// two TO and one BCC delivery
		assertEquals(3, mGreenMail.getReceivedMessages().length);
		// Both desk.example copies carry the same headers, so checking the first one is enough.
		MimeMessage got = received("desk.example")[0];
		InternetAddress from = (InternetAddress) got.getFrom()[0];
		assertEquals("Jo Doe (archive)", from.getPersonal());
		assertEquals("archive@example.org", from.getAddress());
		assertEquals("{0} (archive)", mSrv.getDefaultFromAds().getPersonal());
		assertEquals("[desk@desk.example, office@desk.example]",
			Arrays.toString(got.getRecipients(RecipientType.TO)));
		// The configured reply-to comes first, followed by the sending user's own address.
		assertEquals("[help@example.org, Jo Doe <jo@example.org>]",
			Arrays.toString(got.getReplyTo()));
		assertEquals("Report", got.getSubject());

		// a From and TO of the message's own stay
		MimeMailMessage own = mSrv.newMimeMailMsg();
		// Defaults only fill fields the message leaves empty: this From and To are kept, and
		// delivery goes to x.example only.
		own.setFrom("boss@example.org");
		own.setTo("x@x.example");
		own.setText("hi");
		mSrv.send(own, new LatUserImpl(3, "jdoe", null, "Jo", "Doe", "jo@example.org"));
		assertEquals("boss@example.org", received("x.example")[0].getFrom()[0].toString());

		// without default sender the user's address is used, without both sending fails
		mSrv.setDefaultFrom(null);
		mime = mSrv.newMimeMailMsg();
		mime.setText("hi");
		mSrv.send(mime, new LatUserImpl(3, "jdoe", null, "Jo", "Doe", "jo@example.org"));
		// Index 3 is the second copy from this third send: the first send put entries 0 and 1 into
		// desk.example and the second send went to x.example, so this send added entries 2 and 3.
		assertEquals("Jo Doe <jo@example.org>", received("desk.example")[3].getFrom()[0].toString());
		try {
			// The one-argument send passes no user, and with the default sender cleared there is
			// no From to use, so a MailingException is expected.
			mSrv.send(mSrv.newMimeMsg());
			fail("sent without sender");
		} catch (MailingException mE) {
			// expected
		}
	}

	@Test
	public void testModeRedirects() throws Exception {
		mSrv.setDefaultFrom("archive@example.org");
		// With a test address set, every delivery goes to it instead, so live.example must receive
		// nothing.
		mSrv.setTestTo("tester@test.example");
		MimeMailMessage mime = mSrv.newMimeMailMsg();
		mime.setTo("user@live.example");
		mime.setSubject("Report");
		mime.setText("hello");
		// A null user is accepted here because the default sender supplies the From.
		mSrv.send(mime, null);
		mSrv.send(mime, null);

		assertEquals(0, received("live.example").length);
		// The same message object is sent twice, and the second copy must still carry the prefix
		// exactly once, so the redirect must not add it again to an already redirected message.
		assertEquals("** TESTMODE ** Report", received("test.example")[1].getSubject());
		Multipart parts = (Multipart) received("test.example")[0].getContent();
		// The redirected copy is multipart, and its last body part lists the original recipients.
		String info = GreenMailUtil.getBody(parts.getBodyPart(parts.getCount() - 1));
		assertTrue(info, info.contains("user@live.example"));
	}

	@Test
	public void helperRules() throws Exception {
		for (String bad : new String[] { "bad address", "nodomain" }) {
			assertFalse(MailHelper.checkAddress(bad));
			try {
				// One bad entry makes the whole list fail even when the entry before it is valid.
				mSrv.setBccTo("ok@example.org, " + bad);
				fail("accepted " + bad);
			} catch (MailingException mE) {
				// expected
			}
		}
		assertTrue(MailHelper.checkAddress("Jo <jo@example.org>"));

		MimeMessage msg = mSrv.newMimeMsg();
		// A fresh message has no priority header, so the raw header value is null.
		assertNull(MailHelper.getHeaderValue(msg));
		MailHelper.setPriority(msg, MailHelper.PRIO_HIGH);
		// PRIO_HIGH is stored in the header and read back as the number 2.
		assertEquals(Integer.valueOf(2), MailHelper.getHeaderValue(msg));
		// Setting a null priority removes the header again.
		MailHelper.setPriority(msg, null);
		assertNull(MailHelper.getPriority(msg));

		assertFalse(MailHelper.isAutoSubmitted(msg));
		MailHelper.setAutoReplied(msg);
		assertTrue(MailHelper.isAutoSubmitted(msg));
		// A value of " No ", with padding and mixed case, still counts as not auto-submitted.
		msg.setHeader(MailHelper.HEADER_AUTOSUBMITTED, " No ");
		assertFalse(MailHelper.isAutoSubmitted(msg));
	}
}
