package nl.zendatix.common.mail.impl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import nl.zendatix.common.mail.MailSenderService;
import nl.zendatix.common.mail.MailingException;
import nl.zendatix.common.util.Register;
import nl.zendatix.common.util.Text;
import nl.zendatix.lat.auth.principal.LatUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMailMessage;
import org.springframework.mail.javamail.MimeMessageHelper;

/**
 * Sends mail through a JavaMailSender, first filling in From, default TO, test redirection, BCC
 * and reply-to from the configured values. Lists handed to the setters are stored as given, not
 * copied.
 */
public class MailSenderServiceImpl
implements MailSenderService
{
    /** shared logging instance for all implementations of this class */
    protected static Log _log = LogFactory.getLog( MailSenderServiceImpl.class);

    /**
     * Used both as the initial default encoding and as the fallback when an empty one is set.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Prefixed to the subject in test mode. It is also searched for, so a subject that already
     * carries it is not prefixed again.
     */
    private static final String TESTMODE = " ** TESTMODE ** ";

    /**
     * Must be set before newMimeMsg or send is used, since both dereference it.
     */
    private JavaMailSender mMailer;

    private String mDefaultEncoding;

    private InternetAddress mDefaultFromAds;

    private List<InternetAddress> mDefaultToAdss;

    private List<InternetAddress> mTestToAdss;

    private List<InternetAddress> mBccToAdss;

    private List<InternetAddress> mReplyToAdss;

    /** default ctor */
    public MailSenderServiceImpl()
    {
        setDefaultEncoding( ENCODING);
    }

    // begin interface MailSenderService

    /** @return a new instance of an mime-message */
    public MimeMessage newMimeMsg()
    {
        MimeMessage msg = mMailer.createMimeMessage();
        return msg;
    }

    /** @return a new instance of an mime-mail-message */
    public MimeMailMessage newMimeMailMsg()
    {
        MimeMessage msg = newMimeMsg();
        return toMimeMailMsg( msg);
    }

    /**
     * converts the given mime-message to mime-mail-message instance
     *
     * @param pMsg to convert
     * @return converted mime-mail-message
     * @throws MailingException if somethin went wrong
     */
    public MimeMailMessage toMimeMailMsg( MimeMessage pMsg)
    {
        try
        {
            // Multipart mode is needed because attachMessage and attendTestTo add parts;
            // MimeMessageHelper refuses attachments on a non-multipart message.
            MimeMessageHelper mimeH = new MimeMessageHelper( pMsg, true, getDefaultEncoding());
            MimeMailMessage mime = new MimeMailMessage( mimeH);
            return mime;
        }
        catch( MessagingException mE)
        {
            throw new MailingException( "could not create a mimeMailMessage", mE);
        }
    }

    /** attaches the given original-Message as attachment to the given mime-mail-message */
    public void attachMessage( MimeMailMessage pMime, Message pOrg)
    {
        try
        {
            // The subject becomes the inline part's name; a null or empty subject gives "email".
            String attName = Text.notEmpty( pOrg.getSubject()) ? pOrg.getSubject() : "email";

            // ByteArrayDataSource reads the whole stream into memory before the part is added.
            pMime.getMimeMessageHelper().addInline( attName, new ByteArrayDataSource( pOrg.getInputStream(), "message/rfc822"));
        }
        catch( IOException ioE)
        {
            throw new MailingException( ioE);
        }
        catch( MessagingException mE)
        {
            throw new MailingException( mE);
        }
    }

    /**
     * @param pMimeMsg to send
     * @return sent mime-message including sender, recipient, attachments etc
     * @throws MessagingException if there is something wrong setting the recipients, sender or attachments
     */
    public MimeMessage send( MimeMessage pMimeMsg)
    throws MessagingException
    {
        // Wrapped in multipart mode like toMimeMailMsg, but without passing the default encoding.
        MimeMessageHelper mimeH = new MimeMessageHelper( pMimeMsg, true);
        MimeMailMessage mime = new MimeMailMessage( mimeH);
        send(mime, null);
        // The message object passed in is filled in place, so the returned message is that same
        // object.
        return mime.getMimeMessage();
    }

    /**
     * sends the given mime-message asserting default sender and recipient
     *
     * @param pMime to send
     * @param pSender sending user, may be null
     * @return sent mime-message including sender, recipient, attachments etc
     */
    public MimeMailMessage send( MimeMailMessage pMime, LatUser pSender)
    {
        MimeMessage msg = pMime.getMimeMessage();

        // attend sender
        attendDefFrom( pMime, pSender);

        // attend recipient
        attendDefTo( pMime);
        // attendTestTo runs after attendDefTo so the recorded original recipients include any
        // default TO, which it then replaces. BCC and reply-to are applied after the redirection,
        // so configured BCCs still receive test-mode mail.
        attendTestTo( pMime);
        attendBccTo( pMime);
        attendReplyTo( pMime, pSender);

        // send it
        mMailer.send( msg);
        _log.info( "message sent: " + pMime);

        return pMime;
    }

    /** @return current value default-encoding */
    public String getDefaultEncoding()
    {
        return mDefaultEncoding;
    }

    /** @return given addresses as array */
    private static InternetAddress[] toArray( List<InternetAddress> pAdss)
    {
        // A zero-length array lets List.toArray allocate one of the right size. Callers check that
        // the list is not empty first.
        InternetAddress[] result = new InternetAddress[0];
        return  pAdss.toArray( result);
    }

    /** attends default to to set on the given mime  */
    private void attendDefTo( MimeMailMessage pMime)
    {
        try
        {
            // works null save
            Address[] orgAdss = pMime.getMimeMessage().getRecipients( Message.RecipientType.TO);
            // A TO already on the message wins; defaults are used only when it has none.
            if ( Register.notEmpty( orgAdss)) return;

            _log.info( "no recipient, tryin default-TO");

            List<InternetAddress> adss = getDefaultToAdss();
            if ( Register.notEmpty( adss))
            {
                pMime.getMimeMessageHelper().setTo( toArray( adss));
            }
            else
                _log.warn( "found no default-TO to set, TO-recipients stay empty");
        }
        catch( MessagingException mE)
        {
            throw new MailingException( "could not set (default) email recipient('TO')", mE);
        }
    }

    /** redirects the given email to the test recipients, if any are configured */
    private void attendTestTo( MimeMailMessage pMime)
    {
        MimeMessageHelper mimeH = pMime.getMimeMessageHelper();
        MimeMessage msg = pMime.getMimeMessage();

        List<InternetAddress> testToAdss = getTestToAdss();
        if ( Register.empty( testToAdss)) return; // ok, live-mode

        try
        {
            String orgSubject = msg.getSubject();
            // A missing subject is treated as empty, so test mode still adds the prefix.
            if (orgSubject == null)
            {
                orgSubject = "";
            }
            
            _log.info( "mailing in testmode: subject " + orgSubject);
            
            // For example, "Report" becomes " ** TESTMODE ** Report"; sending the same message
            // again leaves the subject unchanged.
            if ( orgSubject.indexOf( TESTMODE.trim()) < 0)
            {
                // prefix first
                StringBuffer subject = new StringBuffer( TESTMODE);
                subject.append( orgSubject);

                // reset subject
                pMime.setSubject( subject.toString());
            }

            // Taken before TO is replaced, so it lists TO, CC and BCC as set so far, including
            // default TO but not the configured BCCs added later.
            Address[] adss = msg.getAllRecipients();
            _log.info( "sending TEST email to " + testToAdss);

            // test-info msg
            StringBuffer originalAds = new StringBuffer( "** TEST-INFO **\n\nthis email was originally addressed to:\n");
            List<Address> adssL = Register.toList( adss);
            originalAds.append( Register.notEmpty( adssL) ? Register.toString( adssL) : "-none-");

            // create unique attachment-name
            StringBuffer info = new StringBuffer( "testInfo :: ");
            // Names differ only to the second, as Date.toString prints no milliseconds.
            info.append( new Date());

            // attach test/info text file
            DataSource ds = new ByteArrayDataSource( originalAds.toString(), "text/plain");
            mimeH.addAttachment( info.toString(), ds);

            // Only TO is replaced; CC headers already on the message are left as they are.
            mimeH.setTo( toArray( testToAdss));
        }
        catch( IOException ioE)
        {
            throw new MailingException( "failed to setup testmail", ioE);
        }
        catch( MessagingException mE)
        {
            throw new MailingException( "failed to setup testmail", mE);
        }
    }

    /** attends optional hidden/BCC recipients */
    private void attendBccTo( MimeMailMessage pMime)
    {
        try
        {
            List<InternetAddress> bccs = getBccToAdss();
            if ( Register.notEmpty( bccs))
            {
                // setBcc replaces any BCC already on the message with the configured list.
                pMime.getMimeMessageHelper().setBcc( toArray( bccs));
            }
        }
        catch( MessagingException mE)
        {
            throw new MailingException( "could not set BCCs", mE);
        }
    }

    /** attends the given email-msg's reply-to recipient(s)/ reply-adss */
    private void attendReplyTo( MimeMailMessage pMime, LatUser pSender)
    {
        try
        {
            // Configured reply-tos come first, then the sender's own address. When the list ends
            // up empty, an existing Reply-To is left untouched; otherwise it is replaced.
            List<InternetAddress> repTo = new Vector<InternetAddress>();

            // persistent reply to(s)
            if ( Register.notEmpty( getReplyToAdss()))
                repTo.addAll( getReplyToAdss());

            // eventually sender as persistent reply-to
            if ( pSender != null && pSender.getEmailAds() != null) repTo.add( pSender.getEmailAds());

            // set it
            if ( Register.notEmpty( repTo))
            {
                pMime.getMimeMessage().setReplyTo( (Address[]) toArray( repTo));
            }
        }
        catch( MessagingException mE)
        {
            throw new MailingException( "could not set email REPLY-TOs", mE);
        }
    }

    /** sets sender according to the given mime-message's */
    private void attendDefFrom( MimeMailMessage pMime, LatUser pSender)
    {
        try
        {
            MimeMessageHelper mimeH = pMime.getMimeMessageHelper();
            MimeMessage msg = pMime.getMimeMessage();

            Address[] orgAdss = msg.getFrom();
            // An explicit From is never overwritten, neither by the default nor by the user.
            if ( Register.notEmpty( orgAdss))
            {
                _log.info( "sender exists, omitting overwrite");
                return;
            }

            InternetAddress defIAds = getDefaultFromAds();
            InternetAddress senderIAds = pSender != null ? pSender.getEmailAds() : null;

            // The configured default sender takes precedence; the user's own address is used only
            // when no default is set.
            if ( defIAds != null)
            {
                _log.info( "found default sender, adapting " + defIAds);

                try
                {
                    // With personal "{0} (mailer)" and display name "Jo Doe", From shows "Jo Doe
                    // (mailer)". Only single-digit placeholders match. The display name is a regex
                    // replacement string, so "$" or "\" in it are read as group references or
                    // escapes.
                    String personal = defIAds.getPersonal();

                    // inject user's display name?
                    if ( Text.notEmpty( personal) && pSender != null)
                    {
                        // replace any placeholder eg {NUM}, with the sender user's displayname
                        personal = Text.notEmpty( personal) ? personal.replaceAll( "\\{\\d\\}", pSender.getDisplayName()) : pSender.getDisplayName();
                    }

                    // clone sender's from
                    InternetAddress fromIA = (InternetAddress) defIAds.clone();
                    // setPersonal acts on a clone, so the configured default keeps its own display
                    // text for later messages.
                    fromIA.setPersonal( personal);

                    // set personal
                    mimeH.setFrom( fromIA);
                }
                catch ( UnsupportedEncodingException ueE)
                {
                    // After either warning no From is set by this method, and sending goes on.
                    _log.warn( "failed to set email personal", ueE);
                }
                catch( PatternSyntaxException psE)
                {
                    _log.warn( "failed to generate email personal", psE);
                }
            }
            else
            {
                // With neither a default sender nor a user address, the send is refused.
                if ( senderIAds == null) throw new MailingException( "no sender/from to set");
                mimeH.setFrom( senderIAds);
            }
        }
        catch( MessagingException mE)
        {
            throw new MailingException( "could not set email (default)FROM", mE);
        }
    }

    /** sets encoding to the given value */
    public void setDefaultEncoding( String pDefaultEncoding)
    {
        mDefaultEncoding = pDefaultEncoding;
        // Null or empty falls back to UTF-8, so the helper never receives an empty encoding.
        if ( Text.notEmpty( mDefaultEncoding)) return;

        _log.info( "fallback to default encoding " + ENCODING);
        mDefaultEncoding = ENCODING;
    }

    /** @return current value default-sender such as display <username@host.domain> */
    public InternetAddress getDefaultFromAds()
    {
        return mDefaultFromAds;
    }

    /** sets default-sender to the given value such as display <username@host.domain> */
    public void setDefaultFromAds( InternetAddress pSender)
    {
        mDefaultFromAds = pSender;
    }

    /** @return current value default-sender such as display <username@host.domain> */
    public String getDefaultFrom()
    {
        return mDefaultFromAds != null ? mDefaultFromAds.toString() : null;
    }

    /** sets default-sender to the given value such as display <username@host.domain> */
    public void setDefaultFrom( String pSender)
    {
        // Null clears the default. Text that does not parse throws MailingException, and the
        // previous value stays.
        mDefaultFromAds = pSender != null ? toAddress( pSender) : null;
    }

    /** @return current default reply-tos */
    public List<InternetAddress> getReplyToAdss()
    {
        return mReplyToAdss;
    }

    /** sets default reply-tos to the given adss */
    public void setReplyToAdss( List<InternetAddress> pAdss)
    {
        mReplyToAdss = pAdss;
    }

    /** @return current value of reply-to recipients separated by semicolon such such JDoe <username@host.domain1>;... */
    public String getReplyTo()
    {
        return Register.toString( mReplyToAdss);
    }

    /** sets reply-to recipients list separated by semicolon to the given value such such JDoe <username@host.domain1>;... */
    public void setReplyTo( String pRecipients)
    {
        // Null clears the list. If any entry is invalid, MailingException is thrown and the old
        // list stays; the same holds for the other string setters.
        mReplyToAdss = pRecipients != null ? toAddresses( pRecipients) : null;
    }

    /** @return current default recipients list */
    public List<InternetAddress> getDefaultToAdss()
    {
        return mDefaultToAdss;
    }

    /** sets recipients list to the given adresses */
    public void setDefaultToAdss( List<InternetAddress> pAdss)
    {
        mDefaultToAdss = pAdss;
    }

    /** @return current value of default-recipients separated by semicolon such such JDoe <username@host.domain1>;... */
    public String getDefaultTo()
    {
        return Register.toString( mDefaultToAdss);
    }

    /** sets default-recipients list separated by semicolon to the given value such such JDoe <username@host.domain1>;... */
    public void setDefaultTo( String pRecipients)
    {
        mDefaultToAdss = pRecipients != null ? toAddresses( pRecipients) : null;
    }

    /** @return current test recipients list */
    public List<InternetAddress> getTestToAdss()
    {
        return mTestToAdss;
    }

    /** sets testTo list to the given adresses */
    public void setTestToAdss( List<InternetAddress> pAdss)
    {
        mTestToAdss = pAdss;
    }

    /** @return current test recipients semicolon separated such as Jhon Doe <name@test.d1>;... */
    public String getTestTo()
    {
        return Register.toString( mTestToAdss);
    }

    /** sets testto recipients list semicolon separated to the given value such as Jhon Doe <name@test.d1>;... */
    public void setTestTo( String pRecipients)
    {
        mTestToAdss = pRecipients != null ? toAddresses( pRecipients) : null;
    }

    /** @return current blind-carbon-copy (BCC) recipients list */
    public List<InternetAddress> getBccToAdss()
    {
        return mBccToAdss;
    }

    /** sets BCC list to the given adresses */
    public void setBccToAdss( List<InternetAddress> pAdss)
    {
        mBccToAdss = pAdss;
    }

    /** @return current blind-carbon-copy (BCC) value separated by semicolon such such JDoe <username@host.domain1>;... */
    public String getBccTo()
    {
        return Register.toString( mBccToAdss);
    }

    /** sets bcc recipients list separated by semicolon to the given value such such JDoe <username@host.domain1>;... */
    public void setBccTo( String pRecipients)
    {
        mBccToAdss = pRecipients != null ? toAddresses( pRecipients) : null;
    }

    /** @return current mailsender bean */
    public JavaMailSender getMailer()
    {
        return mMailer;
    }

    /** sets mailsender to the given value */
    public void setMailer( JavaMailSender pMailer)
    {
        mMailer = pMailer;
    }

    /**
     * Delegates to MailHelper so invalid addresses surface as MailingException.
     */
    private InternetAddress toAddress( String pAddress)
    {
        return MailHelper.toAddress( pAddress);
    }

    private List<InternetAddress> toAddresses( String pAddresses)
    {
        return MailHelper.toAddresses( pAddresses);
    }

    // end interface MailSenderService
}
