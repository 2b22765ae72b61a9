package nl.zendatix.common.mail;

import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import nl.zendatix.lat.auth.principal.LatUser;
import nl.zendatix.lat.core.LatService;

import org.springframework.mail.javamail.MimeMailMessage;

/**
 * wrapper service around a mail-system
 */
public interface MailSenderService
extends LatService
{
    /** @return a new instance of an mime-message */
    public MimeMessage newMimeMsg()
    throws MessagingException;

    /** @return a new instance of an mime-mail-message */
    public MimeMailMessage newMimeMailMsg()
    throws MessagingException;

    /**
     * converts the given mime-message to mime-mail-message instance
     *
     * @param pMsg to convert
     * @return converted mime-mail-message
     * @throws MessagingException if somethin went wrong
     */
    public MimeMailMessage toMimeMailMsg( MimeMessage pMsg)
    throws MessagingException;

    /**
     * @param pMimeMsg to send
     * @return sent mime-message including sender, recipient, attachments etc
     * @throws MessagingException if there is something wrong setting the recipients, sender or attachments
     */
    public MimeMessage send( MimeMessage pMimeMsg)
    throws MessagingException;

    /**
     * sends the given mime-message asserting default sender and recipient
     * @param pMime to send
     * @param pSender sending user, may be null
     * @return sent mime-message including sender, recipient, attachments etc
     */
    public MimeMailMessage send( MimeMailMessage pMime, LatUser pSender);

        /** @return current value default-encoding */
    public String getDefaultEncoding();
    
    /** sets encoding to the given value */
    public void setDefaultEncoding( String pDefaultEncoding);

    /** @return current value default-sender such as display <username@host.domain> */
    public String getDefaultFrom();
    
    /** sets default-sender to the given value such as display <username@host.domain> */
    public void setDefaultFrom( String pSender);
    
    /** @return current default-sender address */
    public InternetAddress getDefaultFromAds();
    
    /** sets default-sender to the given value such as display <username@host.domain> */
    public void setDefaultFromAds( InternetAddress pSender);
    
    /** @return current value of default-recipients separated by semicolon such such JDoe <username@host.domain1>;... */
    public String getDefaultTo();
    
    /** sets default-recipients list separated by semicolon to the given value such such JDoe <username@host.domain1>;... */
    public void setDefaultTo( String pRecipients);
    
    /** @return current default recipients list */
    public List<InternetAddress> getDefaultToAdss();
    
    /** sets recipients list to the given adresses */
    public void setDefaultToAdss( List<InternetAddress> pAdss);

    /** @return current value of reply-to recipients separated by semicolon such such JDoe <username@host.domain1>;... */
    public String getReplyTo();

    /** sets reply-to recipients list separated by semicolon to the given value such such JDoe <username@host.domain1>;... */
    public void setReplyTo( String pRecipients);

    /** @return current reply-to recipients list */
    public List<InternetAddress> getReplyToAdss();

    /** sets reply-to recipients list to the given adresses */
    public void setReplyToAdss( List<InternetAddress> pAdss);
    
    /** @return current blind-carbon-copy (BCC) value separated by semicolon such such JDoe <username@host.domain1>;... */
    public String getBccTo();
    
    /** sets bcc recipients list separated by semicolon to the given value such such JDoe <username@host.domain1>;... */
    public void setBccTo( String pRecipients);
    
    /** @return current BCC list */
    public List<InternetAddress> getBccToAdss();
    
    /** sets BCC list to the given adresses */
    public void setBccToAdss( List<InternetAddress> pAdss);
    
    /** @return current test recipients semicolon separated such as Jhon Doe <name@test.d1>;... */
    public String getTestTo();
    
    /** sets testto recipients list semicolon separated to the given value such as Jhon Doe <name@test.d1>;... */
    public void setTestTo( String pRecipients);
    
    /** @return current testTo list */
    public List<InternetAddress> getTestToAdss();
    
    /** sets testTo list to the given adresses */
    public void setTestToAdss( List<InternetAddress> pAdss);

    /** attaches the given original-Message as attachment to the given mime-mail-message */
    public void attachMessage( MimeMailMessage mime, Message pOrg);
}
